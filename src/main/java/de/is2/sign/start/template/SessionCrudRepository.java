package de.is2.sign.start.template;

import de.is2.sign.service.model.Session;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data builds the query from the method name: sessions where user and isTemplate both
 * match.
 */
public interface SessionCrudRepository extends CrudRepository<Session, Long> {

    /**
     * Finds the sessions of the given user with the given template flag
     *
     * @param user
     * @param isTemplate
     */
    List<Session> findByUserAndIsTemplate(String user, Boolean isTemplate);

}

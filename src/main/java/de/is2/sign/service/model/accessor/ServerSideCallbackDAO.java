/*
 * JPA repository for stored server-side callbacks that saves, deletes by id or session, counts,
 * and loads the entries owned by one node, optionally only those below a retry limit. Reads use
 * the class-level read-only transaction, while the write methods declare their own read-write
 * transactions.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.ServerSideCallbackEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public class ServerSideCallbackDAO {
    @PersistenceContext
    private EntityManager em;

  @Transactional
  public ServerSideCallbackEntity save(ServerSideCallbackEntity cb) {
    // A null dbid marks a new entity: persist makes the given instance managed, while merge
    // returns a managed copy, so callers must keep the returned object.
    if (cb.getDbid() == null) {
        getEm().persist(cb);
    return cb;
    } else {
        return getEm().merge(cb);
    }
  }

  @Transactional
  public void deletebyID(long id){
    // A bulk JPQL delete bypasses the persistence context, so entities already loaded in it are
    // not updated.
    getEm().createQuery("delete from ServerSideCallbackEntity where dbid=:dbid")
    .setParameter("dbid", id)
    .executeUpdate() ;

  }

  @Transactional(readOnly = true)
  public List<ServerSideCallbackEntity> loadAll(long maxRetryCount, String nodeid){
    CriteriaBuilder cb = getEm().getCriteriaBuilder();
    CriteriaQuery<ServerSideCallbackEntity> query = cb.createQuery(ServerSideCallbackEntity.class);
    Root<ServerSideCallbackEntity> sm = query.from(ServerSideCallbackEntity.class);
    TypedQuery<ServerSideCallbackEntity> typedQuery = getEm()
    .createQuery(
    query.where(new Predicate[]{cb.lessThan(sm.<Long>get("retryCount"), maxRetryCount),
    cb.equal(sm.<String>get("nodeid"),nodeid)}));
    return  typedQuery.getResultList();
  }

  @Transactional(readOnly = true)
  public List<ServerSideCallbackEntity> loadAll(String nodeid){
    // Returns every entry of the node, whatever its retry count.
    List<ServerSideCallbackEntity> result =
    getEm().createQuery("select s from ServerSideCallbackEntity s where s.nodeid = :nodeid")
    .setParameter("nodeid", nodeid)
    .getResultList();
    return result;
  }

  @Transactional
  public void deletebySessionID(String sessionid){
    getEm().createQuery("delete from ServerSideCallbackEntity where sessionid=:sessionid")
    .setParameter("sessionid", sessionid)
    .executeUpdate() ;

  }

  @Transactional
  public long count() {
    // JPQL count yields a Long, hence the cast.
    return (Long)getEm().createQuery("select count(*) from ServerSideCallbackEntity").getSingleResult();
  }

  public EntityManager getEm() {
    return em;
  }



}

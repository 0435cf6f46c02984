/*
 * Callback that builds a typed JPA query on demand.
 */
package de.is2.sign.service.model.accessor;

import javax.persistence.TypedQuery;

public interface QueryCreator<T> {
  TypedQuery<T> create();
}

/*
 * Exposes the underlying client object of type T, as carried by IInSignTransportResponse and
 * InSignAuthorizingSession.
 */
package de.is2.insign.javapi;

import java.io.Serializable;

public interface IInSignTransportClient<T> extends Serializable {

	public T getClient();

}

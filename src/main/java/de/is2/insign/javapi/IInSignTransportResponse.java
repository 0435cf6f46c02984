/*
 * Pairs a decoded response of type T with the transport client of type S.
 */
package de.is2.insign.javapi;

import java.io.Serializable;

public interface IInSignTransportResponse<T,S> extends Serializable {

	public IInSignTransportClient<S> getClient();

	public T getResponse();

}

/*
 * Immutable pair that binds a session handle to the transport client of type T belonging with it;
 * both fields are final and set once in the constructor.
 */
package de.is2.insign.javapi;

import java.io.Serializable;

public class InSignAuthorizingSession<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private final IInSignTransportClient<T> client;
	private final InSignSessionHandle inSignSessionHandle;

	public IInSignTransportClient<T> getClient() {
		return client;
	}

	public InSignSessionHandle getInSignSessionHandle() {
		return inSignSessionHandle;
	}

	public InSignAuthorizingSession(InSignSessionHandle inSignSessionHandle,
			IInSignTransportClient<T> client) {
		this.inSignSessionHandle = inSignSessionHandle;
		this.client = client;
	}

}

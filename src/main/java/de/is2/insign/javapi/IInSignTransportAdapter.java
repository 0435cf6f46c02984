/*
 * Abstracts sending requests: a body or form data and a cookie value go to a URL. The reply is
 * decoded into the requested class S and returned together with the transport client of type T.
 */
package de.is2.insign.javapi;

import java.io.Serializable;
import java.net.URI;

public interface IInSignTransportAdapter<T> extends Serializable {

	public abstract <S> IInSignTransportResponse<S,T> doJSONRequest(
			Object body, InSignTransportFormData formDataBody,
			String cookieValue, String url, Class<S> class1)
			throws InSignTransportException;

	public abstract <S> IInSignTransportResponse<S,T> doBinaryRequest(
			Object body, InSignTransportFormData formDataBody,
			String cookieValue, String url, Class<S> class1)
			throws InSignTransportException;
	public URI getServerURL();
	public URI getExternalServerURL();

}

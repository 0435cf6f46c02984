/*
 * Creates instances of the transport type T; the interface leaves how to implementations.
 */
package de.is2.insign.javapi;

public interface IInSignTransportAdapterFactory<T> {

	public T create();
}

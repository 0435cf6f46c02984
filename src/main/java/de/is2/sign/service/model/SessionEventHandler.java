/*
 * Serializable Spring component that provides a delete callback receiving a Session.
 */
package de.is2.sign.service.model;

import java.io.Serializable;

import org.springframework.stereotype.Component;

@Component
public class SessionEventHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	public void delete(Session session) {
	}
}

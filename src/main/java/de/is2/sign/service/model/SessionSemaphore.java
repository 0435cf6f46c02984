package de.is2.sign.service.model;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import org.springframework.stereotype.Component;

/**
 * Hands out one lock object per session id, so work on one session can be synchronized across
 * threads. Locks no thread holds any more are garbage collected.
 */
@Component
public class SessionSemaphore {

	private final Interner<String> locks = Interners.newWeakInterner();

	/**
	 * @return the same object for equal session ids for as long as anyone holds it
	 */
	public Object get(String sessionid) {
		// A null id gets this component as lock, so all null ids share one lock; other ids intern
		// a fresh copy, so the lock is never the caller's own string.
		return sessionid == null ? this : locks.intern(new String(sessionid));
	}
}

/*
 * Carries one polling exchange: keys holds the keys a client sends in one request, notifiedKey
 * holds the key whose waiting object was notified, and two primitive flags record the waiting and
 * abort state. @JsonInclude NON_NULL drops keys and notifiedKey from the output when they are
 * null. equals and hashCode cover all four fields.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Collection;

/**
 * JSON represent the polling transfer which could combine multiple keys in it.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class JSONPolling implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
    @DocumentedType("request keys. Client could send multiple keys by one request.")
	private Collection<String> keys;
	
    @DocumentedType("key of the waiting polling object which has been notified. Server side notification use only")
	private String notifiedKey;
	
	/**
	 * Primitive booleans default to false and can never be null, so NON_NULL never leaves them
	 * out.
	 */
	private boolean isWaiting;
	private boolean isAbort;

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof JSONPolling))
			return false;
		JSONPolling other = (JSONPolling) o;
		if (!other.canEqual(this))
			return false;
		Object this$keys = this.getKeys();
		Object other$keys = other.getKeys();
		// keys is compared with the collection's own equals, so whether order matters depends on
		// the Collection passed to setKeys. Two lists with the same keys in a different order are
		// not equal.
		if (this$keys == null ? other$keys != null : !this$keys.equals(other$keys))
			return false;
		Object this$notifiedKey = this.getNotifiedKey();
		Object other$notifiedKey = other.getNotifiedKey();
		if (this$notifiedKey == null ? other$notifiedKey != null : !this$notifiedKey.equals(other$notifiedKey))
			return false;
		if (this.isWaiting() != other.isWaiting())
			return false;
		if (this.isAbort() != other.isAbort())
			return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof JSONPolling;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		Object $keys = this.getKeys();
		result = result * PRIME + ($keys == null ? 43 : $keys.hashCode());
		Object $notifiedKey = this.getNotifiedKey();
		result = result * PRIME + ($notifiedKey == null ? 43 : $notifiedKey.hashCode());
		// Booleans add 79 for true and 97 for false. With keys and notifiedKey null and both flags
		// false, the steps give 102, 6061, 357696 and 21104161.
		result = result * PRIME + (this.isWaiting() ? 79 : 97);
		result = result * PRIME + (this.isAbort() ? 79 : 97);
		return result;
	}

	@Override
	public String toString() {
		return "JSONPolling(keys=" + this.getKeys() + ", notifiedKey=" + this.getNotifiedKey() + ", isWaiting="
				+ this.isWaiting() + ", isAbort=" + this.isAbort() + ")";
	}

	public Collection<String> getKeys() {
		return keys;
	}

	public void setKeys(Collection<String> keys) {
		this.keys = keys;
	}

	public String getNotifiedKey() {
		return notifiedKey;
	}

	public void setNotifiedKey(String notifiedKey) {
		this.notifiedKey = notifiedKey;
	}

	public boolean isWaiting() {
		return isWaiting;
	}

	public void setWaiting(boolean isWaiting) {
		this.isWaiting = isWaiting;
	}

	public boolean isAbort() {
		return isAbort;
	}

	public void setAbort(boolean isAbort) {
		this.isAbort = isAbort;
	}

}

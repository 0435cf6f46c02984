/*
 * Keeps issued MTANs in a concurrent in-memory map keyed by their normalized code, so lookups
 * ignore case and surrounding spaces. createAndStoreUniqueMTAN draws codes until one is unused and
 * stores it with an expiry. getMTAN checks expiry and stamps the use time, useMTAN additionally
 * removes the entry, and isSendMtan and getMtanLifetime scan every stored entry.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.mtan.MTAN;
import de.is2.sign.service.model.mtan.MTANGenerator;
import de.is2.sign.service.model.mtan.MtanExpiredException;
import de.is2.sign.service.model.mtan.MtanNotFoundException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Qualifier("mtanStore")
public class MTANStore {

	private Map<String, MTAN> mtans = new ConcurrentHashMap<>();

	/**
	 * Lifetime in seconds; 480 is only the initial value, which the injected property replaces.
	 */
	private @Value("${mtan.lifetime}") int mtanLifetime = 480;

	@Autowired
	@Qualifier("MTANGenerator")
	private MTANGenerator mtanGenerator;

	public MTAN getMTAN(String code) throws MtanNotFoundException, MtanExpiredException {
		String normalizedCode = this.normalize(code);
		MTAN mtanInfo = this.mtans.get(normalizedCode);
		// An expired MTAN throws MtanExpiredException but stays in the map.
		if (mtanInfo != null) {
			if (!this.isExpired(mtanInfo)) {
				// The MTAN's existing dateUsed Date is changed in place to now.
				mtanInfo.getDateUsed().setTime(this.getTimestamp());
			}
			else {
				throw new MtanExpiredException();
			}
		}
		else {
			throw new MtanNotFoundException();
		}
		return mtanInfo;
	}

	public MTAN useMTAN(String code) throws MtanNotFoundException, MtanExpiredException {
		// If getMTAN throws, nothing is removed.
		getMTAN(code); // exceptions werden eventuell geworfen
		return removeMTAN(code);
	}

	private boolean isExpired(MTAN mtanInfo) {
		return this.getTimestamp() > mtanInfo.getValidUntil();
	}

	public MTAN createAndStoreUniqueMTAN(String sessionId, String fieldid, String docID, Date mtanDateSent, String recipient) {

		String code = null;
		do {
			code = this.mtanGenerator.createMTAN();
		} while (this.contains(code));

		// Lifetime seconds become milliseconds past the send time: with 480, validUntil is 480000
		// ms, that is 8 minutes, after mtanDateSent.
		long validUntil = mtanLifetime * 1000 + mtanDateSent.getTime();
		MTAN mtan = new MTAN(code, fieldid, sessionId, docID, validUntil, mtanDateSent, new Date(0), recipient);

		put(code, mtan);

		return mtan;
	}

	public boolean isSendMtan() {
		boolean ret = false;
		if (this.mtans.size() > 0) {
			for (MTAN mtan : this.mtans.values()) {
				if (!isExpired(mtan)) {
					ret = true;
					break;
				}				
			}
		}				
		return ret;
	}

	/**
	 * Returns the latest validUntil millisecond timestamp among all stored MTANs, or 0 when the
	 * store is empty.
	 */
	public Long getMtanLifetime() {
		Long lifetime = 0L;
		
		if (this.mtans.size() > 0) {
			for (MTAN mtan : this.mtans.values()) {
				if (lifetime < mtan.getValidUntil()) {
					lifetime = mtan.getValidUntil();
				}				
			}
		}
		return lifetime;
	}

	private MTAN put(String code, MTAN mtan) {
		String normalizedCode = normalize(code);
		return this.mtans.put(normalizedCode, mtan);
	}

	private boolean contains(String code) {
		String normalizedCode = normalize(code);
		return this.mtans.containsKey(normalizedCode);
	}

	public MTAN removeMTAN(String code) {
		String normalizedCode = normalize(code);
		MTAN mtanInfo = this.mtans.remove(normalizedCode);
		return mtanInfo;
	}

	private String normalize(String code) {
		// A null code throws a NullPointerException; " ab12 " normalizes to "AB12".
		String normalizedCode = code;
		normalizedCode = normalizedCode.toUpperCase();
		normalizedCode = normalizedCode.trim();
		return normalizedCode;
	}

	private long getTimestamp() {
		return new Date().getTime();
	}
}

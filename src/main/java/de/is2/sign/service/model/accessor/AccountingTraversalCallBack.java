package de.is2.sign.service.model.accessor;

import de.is2.sign.accounting.AccountingSummary;
import de.is2.sign.service.model.AccountingDaten;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Receives every accounting record in turn and sums up those active between start and end.
 */
public interface AccountingTraversalCallBack {

	/**
	 * Gets the same start and end for every record of one traversal; an IOException ends the
	 * traversal.
	 */
	void call(AccountingDaten data, Date start, Date end) throws IOException;

	/** @return the summary over all tenants */
	AccountingSummary result();

	/** @return the summaries by tenant id */
	Map<String, AccountingSummary> getResults();
}

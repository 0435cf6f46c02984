/*
 * Holds one accounting result: a start and end date plus three separate AccountingDetails buckets
 * named Fertig, Download and Erstellt, each starting as an empty instance rather than null.
 * equals, canEqual and hashCode cover all five fields in the same order and treat two nulls as
 * equal. Equal objects therefore get equal hashes, which keeps the class usable as a key in
 * hash-based collections.
 */
package de.is2.sign.accounting;

import java.util.Date;

/**
 * Accounting results
 *
 *
 */
public class AccountingSummary {
    protected Date start;
    protected Date end;
    /**
     * AccountingDetails as shown overrides neither equals nor hashCode, so inside equals and
     * hashCode below these buckets compare and hash by object identity.
     */
    protected AccountingDetails detailsFertig = new AccountingDetails();
    protected AccountingDetails detailsDownload = new AccountingDetails();
    protected AccountingDetails detailsErstellt = new AccountingDetails();

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public AccountingDetails getDetailsFertig() {
        return detailsFertig;
    }

    public AccountingDetails getDetailsDownload() {
        return detailsDownload;
    }

    public AccountingDetails getDetailsErstellt() {
        return detailsErstellt;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setDetailsFertig(AccountingDetails detailsFertig) {
        this.detailsFertig = detailsFertig;
    }

    public void setDetailsDownload(AccountingDetails detailsDownload) {
        this.detailsDownload = detailsDownload;
    }

    public void setDetailsErstellt(AccountingDetails detailsErstellt) {
        this.detailsErstellt = detailsErstellt;
    }
    
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof AccountingSummary)) return false;
		final AccountingSummary other = (AccountingSummary)o;
		// Asking the other side whether it accepts this object keeps equality symmetric when a
		// subclass overrides canEqual to reject plain AccountingSummary instances.
		if (!other.canEqual((Object)this)) return false;
		final Object this$start = this.getStart();
		final Object other$start = other.getStart();
		if (this$start == null ? other$start != null : !this$start.equals(other$start)) return false;
		final Object this$end = this.getEnd();
		final Object other$end = other.getEnd();
		if (this$end == null ? other$end != null : !this$end.equals(other$end)) return false;
		final Object this$detailsFertig = this.getDetailsFertig();
		final Object other$detailsFertig = other.getDetailsFertig();
		if (this$detailsFertig == null ? other$detailsFertig != null : !this$detailsFertig.equals(other$detailsFertig)) return false;
		final Object this$detailsDownload = this.getDetailsDownload();
		final Object other$detailsDownload = other.getDetailsDownload();
		if (this$detailsDownload == null ? other$detailsDownload != null : !this$detailsDownload.equals(other$detailsDownload)) return false;
		final Object this$detailsErstellt = this.getDetailsErstellt();
		final Object other$detailsErstellt = other.getDetailsErstellt();
		if (this$detailsErstellt == null ? other$detailsErstellt != null : !this$detailsErstellt.equals(other$detailsErstellt)) return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof AccountingSummary;
	}

	public int hashCode() {
		// Each field is folded in as result*59 plus its hash, with 43 used for null; with all five
		// fields null the result goes 1, 102, 6061, 357642, 21100921 and ends at 1244954382.
		final int PRIME = 59;
		int result = 1;
		final Object $start = this.getStart();
		result = result * PRIME + ($start == null ? 43 : $start.hashCode());
		final Object $end = this.getEnd();
		result = result * PRIME + ($end == null ? 43 : $end.hashCode());
		final Object $detailsFertig = this.getDetailsFertig();
		result = result * PRIME + ($detailsFertig == null ? 43 : $detailsFertig.hashCode());
		final Object $detailsDownload = this.getDetailsDownload();
		result = result * PRIME + ($detailsDownload == null ? 43 : $detailsDownload.hashCode());
		final Object $detailsErstellt = this.getDetailsErstellt();
		result = result * PRIME + ($detailsErstellt == null ? 43 : $detailsErstellt.hashCode());
		return result;
	}

	/**
	 * The details buckets print through their own toString, which AccountingDetails as shown does
	 * not override.
	 */
	public String toString() {
		return "AccountingSummary(start=" + this.getStart() + ", end=" + this.getEnd() + ", detailsFertig=" + this.getDetailsFertig() + ", detailsDownload=" + this.getDetailsDownload() + ", detailsErstellt=" + this.getDetailsErstellt() + ")";
	}
    }

/*
 * Holds the page number, the box given by x0, y0, w and h, and the field reference of one input
 * field. It is embedded into the tables of owning entities and bound to XML as a position element.
 * Values come in through the double or float constructor or the setters and are kept boxed, so
 * each may be null. equals and hashCode read the same six fields through the getters, which keeps
 * them consistent.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Klasse zur Serialisierung der Infos für die Position eines Eingabefeldes
 */
@Embeddable
@XmlRootElement(name = "position")
public class PagePosition implements Serializable {

	private static final long serialVersionUID = 1L;
	private Double x0;
	private Double y0;
	private Double w;
	private Double h;

	@Column(length = 1000)
	@Size(max = 1000)
	private String fieldref;

	private Integer page;

	public PagePosition() {
	}

	public PagePosition(final int page, final double x0, final double y0, final double w, final double h,
			final String sigid) {
		this.x0 = x0;
		this.y0 = y0;
		this.w = w;
		this.h = h;
		this.fieldref = sigid;
		this.page = page;
	}

	/**
	 * Widening float to double is exact, but it keeps the float's value, not the decimal one: 0.1f
	 * is stored as 0.10000000149011612, so it is not equal to a position built from the double
	 * 0.1.
	 */
	public PagePosition(final int page, final float x0, final float y0, final float w, final float h, final String sigid) {
		this.x0 = (double) x0;
		this.y0 = (double) y0;
		this.w = (double) w;
		this.h = (double) h;
		this.fieldref = sigid;
		this.page = page;
	}

	
	/**
	 * Copies references only, which is enough because Double, Integer and String are immutable; a
	 * null argument throws NullPointerException.
	 */
	public PagePosition(PagePosition pagePosition) {
		this.fieldref   = pagePosition.fieldref;
		this.h 			= pagePosition.h;
		this.page 		= pagePosition.page;
		this.w			= pagePosition.w;
		this.x0			= pagePosition.x0;
		this.y0			= pagePosition.y0;
	}

	public PagePosition deepcopy() {
		return new PagePosition(this);
	}
	
	public Double getX0() {
		return x0;
	}

	public Double getY0() {
		return y0;
	}

	public Double getW() {
		return w;
	}

	public Double getH() {
		return h;
	}

	public String getFieldref() {
		return fieldref;
	}

	public Integer getPage() {
		return page;
	}

	public void setX0(Double x0) {
		this.x0 = x0;
	}

	public void setY0(Double y0) {
		this.y0 = y0;
	}

	public void setW(Double w) {
		this.w = w;
	}

	public void setH(Double h) {
		this.h = h;
	}

	public void setFieldref(final String fieldref) {
		this.fieldref = fieldref;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	@Override
	public String toString() {
		return "PagePosition(x0=" + this.getX0() + ", y0=" + this.getY0() + ", w=" + this.getW() + ", h=" + this.getH()
				+ ", fieldref=" + this.getFieldref() + ", page=" + this.getPage() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof PagePosition))
			return false;
		final PagePosition other = (PagePosition) o;
		// Lets a subclass that overrides canEqual refuse equality from either side, which keeps
		// equals symmetric.
		if (!other.canEqual((Object) this))
			return false;
		final Object this$x0 = this.getX0();
		final Object other$x0 = other.getX0();
		// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
		if (this$x0 == null ? other$x0 != null : !this$x0.equals(other$x0))
			return false;
		final Object this$y0 = this.getY0();
		final Object other$y0 = other.getY0();
		if (this$y0 == null ? other$y0 != null : !this$y0.equals(other$y0))
			return false;
		final Object this$w = this.getW();
		final Object other$w = other.getW();
		if (this$w == null ? other$w != null : !this$w.equals(other$w))
			return false;
		final Object this$h = this.getH();
		final Object other$h = other.getH();
		if (this$h == null ? other$h != null : !this$h.equals(other$h))
			return false;
		final Object this$fieldref = this.getFieldref();
		final Object other$fieldref = other.getFieldref();
		if (this$fieldref == null ? other$fieldref != null : !this$fieldref.equals(other$fieldref))
			return false;
		final Object this$page = this.getPage();
		final Object other$page = other.getPage();
		if (this$page == null ? other$page != null : !this$page.equals(other$page))
			return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof PagePosition;
	}

	@Override
	public int hashCode() {
		// Each step multiplies by 59 and adds a field's hash, or 43 for null: with x0 and y0 null
		// the first two steps give 102 and 6061. Later steps may overflow int and wrap. Changing a
		// field of an instance that is held in a hash set changes its hash, so remove it from the
		// set first.
		final int PRIME = 59;
		int result = 1;
		final Object $x0 = this.getX0();
		result = result * PRIME + ($x0 == null ? 43 : $x0.hashCode());
		final Object $y0 = this.getY0();
		result = result * PRIME + ($y0 == null ? 43 : $y0.hashCode());
		final Object $w = this.getW();
		result = result * PRIME + ($w == null ? 43 : $w.hashCode());
		final Object $h = this.getH();
		result = result * PRIME + ($h == null ? 43 : $h.hashCode());
		final Object $fieldref = this.getFieldref();
		result = result * PRIME + ($fieldref == null ? 43 : $fieldref.hashCode());
		final Object $page = this.getPage();
		result = result * PRIME + ($page == null ? 43 : $page.hashCode());
		return result;
	}

}

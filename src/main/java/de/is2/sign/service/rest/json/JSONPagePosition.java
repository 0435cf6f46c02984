/*
 * Locates an element in a PDF: a zero-based page, a rectangle given as fractions of the page size,
 * and an optional reference to a form field. The four coordinates are written to JSON through
 * PositionSerializer. Of all the fields, only page is marked @NotNull.
 */
package de.is2.sign.service.rest.json;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * Positionsangabe innerhalb eines Dokuments.
 */
@Data
@DocumentedType("Positionsangabe innerhalb eines Dokuments")
public class JSONPagePosition implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * A fraction of the page width: on a page 600 points wide, x0 = 0.25 puts the left edge 150
	 * points from the left border.
	 */
	@DocumentedType("Entfernung der linken oberen Kante von der linken Blattkante(0-1)")
	@JsonSerialize(using = PositionSerializer.class)
	private Double x0;
	
	@DocumentedType("Entfernnung der linken oberen Kante von der oberen Blattkante(0-1)")
	@JsonSerialize(using = PositionSerializer.class)
	private Double y0;
	
	/**
	 * Same 0-1 scale as x0, so an element with x0 = 0.25 and w = 0.5 ends at 0.75 of the page
	 * width.
	 */
	@DocumentedType("Breite des Elements(0-1)")
	@JsonSerialize(using = PositionSerializer.class)
	private Double w;
	
	@DocumentedType("Hoehe des Elements(0-1)")
	@JsonSerialize(using = PositionSerializer.class)
	private Double h;
	
	/** Seite des Elements im PDF-Dokument. Erste Seite ist 0. */
	@NotNull
	@DocumentedType("Seite des Elements im PDF-Dokument. Erste Seite ist 0.")
	private Integer page;
	
	/** Referenz auf ein (BiPRO-)Formularfeld innerhalb der PDF-Datei */
	@DocumentedType("Referenz auf ein (BiPRO-)Formularfeld innerhalb der PDF-Datei")
	private String fieldref;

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
	
	public Integer getPage() {
		return page;
	}
	
	public String getFieldref() {
		return fieldref;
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
	
	public void setPage(Integer page) {
		this.page = page;
	}
	
	public void setFieldref(String fieldref) {
		this.fieldref = fieldref;
	} 
}

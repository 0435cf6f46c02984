/*
 * Persists one line drawn on the signature field as its own entity with a generated key, and can
 * also be bound to XML as the root element unterschriftsdaten; Lombok supplies accessors, equals,
 * hashCode and toString.
 */
package de.is2.sign.model.signature;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Datenbankklasse zur Repräsentation einer Linie auf Unterschriftenfeld.
 *
 */
@XmlRootElement(name = "unterschriftsdaten")
@Entity
@Data
public class SignatureLine implements Serializable {

	private static final long serialVersionUID = 1L;

    /**
     * Assigned by the persistence provider on persist; it is null before that, because neither
     * constructor sets it.
     */
    @Id
    @GeneratedValue
    private Long dbid;
	
	private long lx;	// absolute X-Werte des Linienanfangs
	
	private long ly;	// absolute Y-Werte des Linienanfangs

    private long mx;

    private long my;

    private long t;

    private long pressure;

	public SignatureLine() {
	}

	public SignatureLine(long lX, long lY, long mX, long mY, long t, long pressure) {
		this();
		this.lx = lX;
		this.ly = lY;
		this.mx = mX;
		this.my = mY;
		this.t = t;
		this.pressure = pressure;
	}

}

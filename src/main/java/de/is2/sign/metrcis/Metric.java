/*
 * JPA entity recording one metrics occurrence: an event and its type, an indexed timestamp, a
 * payload size and a raw byte trace stored as a large object. Lombok builds the accessors, both
 * constructors, equals and hashCode from all fields, while toString is written by hand.
 */
package de.is2.sign.metrcis;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Index;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@EqualsAndHashCode
public class Metric implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Setter
	@Getter
	@Id
	@GeneratedValue
	private Long dbid;
	
	private MetricsEvent event;
	
	private MetricsEventType eventtype;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Index(name = "mettsidx")
	private Date timestamp;
	
	/**
	 * Primitive long, so an unset payload size reads as 0, not null.
	 */
	private long payloadsize;
	
	/**
	 * The trace is capped at 5,000,000 bytes twice, by the column length for schema generation and
	 * by bean validation before persisting.
	 */
	@Column(length = 5000000)
	@Size(max = 5000000)
	@Lob
	private byte[] trace;
	
	/**
	 * Arrays.toString prints every trace byte as a number, so a large trace gives a very long
	 * string.
	 */
	@Override
	public String toString() {
		return "Metric(dbid=" + this.getDbid() + ", event=" + this.getEvent() + ", eventtype=" + this.getEventtype()
				+ ", timestamp=" + this.getTimestamp() + ", payloadsize=" + this.getPayloadsize() + ", trace="
				+ Arrays.toString(this.getTrace()) + ")";
	}
	
}

/*
 * Immutable snapshot of seven session status values; Lombok generates the constructor in field
 * order, the getters, toString, and equals and hashCode over all seven fields.
 */
package de.is2.sign.service.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@AllArgsConstructor
@ToString
public class StatusData {
	@Getter
	final String processStep;
	@Getter
	final boolean extern;
	@Getter
	final boolean sucessfullyCompleted;
	@Getter
	final boolean offline;
	@Getter
	final boolean offlineAvailable;
	@Getter
	final int numberOfSignaturesNeeded;
	@Getter
	final int numberOfSignaturesNeededDone;
}

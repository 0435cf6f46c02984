package de.is2.sign.dbmigration;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.core.io.Resource;

/**
 * A migration script together with the application version it migrates to.
 */
@Data
@AllArgsConstructor
public class VersionedResource {
	/**
	 * Lombok adds accessors, equals, hashCode and an all-fields constructor over both fields.
	 */
	private String version;
	private Resource resource;
}

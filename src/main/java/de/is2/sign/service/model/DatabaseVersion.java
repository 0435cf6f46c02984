package de.is2.sign.service.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One application version the database schema has been migrated to.
 */
@Entity(name = "databaseversion")
@Data
@NoArgsConstructor
public class DatabaseVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The version string is the primary key, so each version is recorded once.
	 */
	@Id
	private String version;

	public DatabaseVersion(String version) {
		this.version = version;
	}
}

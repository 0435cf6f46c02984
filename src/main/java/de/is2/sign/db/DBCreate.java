/*
 * Creates the schema at application start when database.createIfAbsent is true and the version
 * table cannot be read. Phase 0 makes Spring start it before DBAutoMigration in phase 1, so a
 * newly created schema already holds the application version when migration reads the stored
 * version. Failures are logged with their root cause and not rethrown.
 */
package de.is2.sign.db;

import de.is2.sign.dbmigration.DatabaseMigration;
import de.is2.sign.service.Log;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class DBCreate implements SmartLifecycle {

	private volatile boolean isRunning = false;

	@Autowired
	@Qualifier(value = "databaseMigration")
	DatabaseMigration migrator;

	@Value(value = "${database.createIfAbsent}")
	private boolean createIfAbsent;

	@Value(value = "${database.url}")
	private String databaseURL;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		this.isRunning = false;
		// Running the callback tells Spring that this bean has finished stopping.
		r.run();
	}

	@Override
	public void start() {
		this.isRunning = true;

		if (this.createIfAbsent) {
			try {
				this.migrator.createDatabaseIfAbsent();
			} catch (Exception e) {
				Log.jlog.error("DBCreate fehlgeschlagen! URL: " + this.databaseURL,
						ExceptionUtils.getRootCause(e));
			}
		}
	}

	@Override
	public void stop() {
		this.isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return this.isRunning;
	}

	@Override
	public int getPhase() {
		return 0;
	}
}

/*
 * Runs the schema migration at application start when database.automigration is true. Its phase 1
 * is higher than DBCreate's phase 0, and Spring starts lower phases first, so a missing schema is
 * created before migration is attempted. Any exception from the migration is logged with its root
 * cause and swallowed, so startup continues.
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
public class DBAutoMigration implements SmartLifecycle {

	private volatile boolean isRunning = false;

	@Value(value = "${database.automigration}")
	private boolean automigrate;

	@Autowired
	@Qualifier(value = "databaseMigration")
	private DatabaseMigration migrator;

	@Value(value = "${database.url}")
	private String databaseURL;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		this.isRunning = false;
		// The callback must run, or Spring waits on this bean's shutdown until its timeout.
		r.run();
	}

	@Override
	public void start() {
		this.isRunning = true;

		if (this.automigrate) {
			try {
				this.migrator.doMigration();
			} catch (Exception e) {
				Log.jlog.error("Migration fehlgeschlagen! URL: " + this.databaseURL,
						ExceptionUtils.getRootCause(e));
			}
		}
	}

	public String getDatabaseType() {
		return this.migrator.getDatabaseType();
	}

	@Override
	public void stop() {
		this.isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public int getPhase() {
		return 1;
	}
}

/*
 * Purges sessions from the database when enabled. Each run of doit takes a named lease and skips
 * the run if the lease can't be acquired. It then deletes sessions marked as deleted, deletes
 * sessions older than the configured age in days, and drops the lease. The two settings are
 * checked at bean startup and again on every property reload.
 */
package de.is2.sign.jobs;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.InSignBaseService;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.ISessionDAO;
import de.is2.sign.service.model.accessor.LeaseAccessor;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class DatabaseCleanupJob implements PropertyReloadingWatcher {
    @Value("${database.cleanup.enabled}")
    private boolean enabled;

    @Value("${database.cleanup.maxageindays}")
    private Double maxAgeinDays;

    @Autowired
    @Qualifier("inSignBaseService")
    protected InSignBaseService baseservice;

    @Autowired
    @Qualifier("sessionDAO")
    private ISessionDAO sessiondao;

    @Autowired
    private LeaseAccessor lease;

    @PostConstruct
    public void checkSettings() {
        // Only checked when enabled, and zero passes. A null or negative age makes bean creation
        // fail at startup, or makes the reload call throw.
        if (enabled && (maxAgeinDays == null || maxAgeinDays < 0)) {
            throw new IllegalArgumentException("DatabaseCleanupJob: invalid database.cleanup.maxageindays!");
        }
    }

    public void doit() {
        if (!enabled) {
            return;
        }

        // Runs before accquire with the same lease name, so deleteOld acts on old lease entries
        // before the acquire attempt.
        lease.deleteOld("DBCLEANUPLEASE", 24);

        // When the lease is not acquired, the job logs and returns without deleting anything and
        // without dropping the lease.
        if (false == lease.accquire("DBCLEANUPLEASE")) {
            Log.jlog.info("DB-Cleanup lease not available. skipping job.");
            return;
        }

        Log.jlog.info("starting database cleanup - purge deleted sessions...");
        // Marked sessions are purged before old ones. The DAO is reached through the base service
        // here, and numdeleted is reused for the second count.
        int numdeleted = getBaseservice().getSessionAccessor().getSessiondao().deleteMarkedSessions();
        Log.jlog.info(numdeleted + " deleted sessions have been purged");

        Log.jlog.info("starting database cleanup - purge old sessions...");
        // maxAgeinDays is passed as a Double, so a fractional value such as 0.5 reaches the DAO
        // unchanged.
        numdeleted = getBaseservice().getSessionAccessor().getSessiondao().deleteOldSessions(maxAgeinDays);
        Log.jlog.info(numdeleted + " old sessions have been purged");

        // The lease is dropped here on the normal path, after both deletes have returned.
        lease.drop("DBCLEANUPLEASE");
    }

    /* (non-Javadoc)
     * @see de.is2.properties.internal.PropertyReloadingWatcher#propertiesRealoded()
     */
    public void propertiesRealoded() {
        // Revalidates the reloaded values; an invalid age throws IllegalArgumentException to
        // whoever reports the reload.
        checkSettings();
    }

    /**
     * Checks if is enabled.
     *
     * @return true, if is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets the max ageinDays.
     *
     * @return the max ageinDays
     */
    public Double getMaxAgeinDays() {
        return maxAgeinDays;
    }

    /**
     * Sets the base service.
     *
     * @param baseservice
     *            the new base service
     */
    public void setBaseservice(InSignBaseService baseservice) {
        this.baseservice = baseservice;
    }

    /**
     * Gets the base service.
     *
     * @return the base service
     */
    public InSignBaseService getBaseservice() {
        return baseservice;
    }

    /**
     * Sets the sessiondao.
     *
     * @param sessiondao
     *            the new sessiondao
     */
    public void setSessiondao(ISessionDAO sessiondao) {
        this.sessiondao = sessiondao;
    }

    /**
     * Gets the sessiondao.
     *
     * @return the sessiondao
     */
    public ISessionDAO getSessiondao() {
        return sessiondao;
    }
}

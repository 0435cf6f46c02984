/*
 * Runs driver cleanup when the servlet context is destroyed and does nothing at startup. It
 * deregisters JDBC drivers, then shuts down the MySQL cleanup thread, then runs the DB2 step. Each
 * step catches and logs its own failures, so one failing step never stops the next.
 */
package de.is2.sign;

import com.ibm.db2.jcc.am.iq;
import com.mysql.jdbc.AbandonedConnectionCleanupThread;

import de.is2.sign.service.Log;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Listener that releases JDBC drivers and driver threads when the servlet
 * context (application) is destroyed.
 */
public class ContainerContextClosedHandler implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
    }

    /**
     * Deregisters all JDBC drivers and stops the MySQL cleanup thread and the DB2 timer.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {	        
        Log.jlog.debug("Cleanup drivers");
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        Driver driver = null;
        // A driver that cannot be deregistered is logged, and the loop moves on to the next one.
        while(drivers.hasMoreElements()) {
            try {
                driver = drivers.nextElement();
                DriverManager.deregisterDriver(driver);
                Log.jlog.debug("Deregister: " + driver.getClass().getName());
            } catch (SQLException ex) {
                Log.jlog.error("Couldn't deregister driver!", ex);
            }
        }
        
        Log.jlog.debug("Abandoned connection cleanup thread");
        try {
            AbandonedConnectionCleanupThread.shutdown();
        } catch (Exception e) {
            Log.jlog.warn("problem cleaning up: "+e.getMessage());
            e.printStackTrace();
        }
        
        // Cancel the timer of the DB2 driver, if the driver is present
        try {
            Log.jlog.debug("Trying to stop the timer");
            // The anonymous subclass lets its initializer block reach the inherited field a.
            // Creating it first loads class iq.
            new iq() {{
                if (a != null) {
                    a.cancel();
                }
                else {
                    Log.jlog.debug("Timer is null, skipped");
                }
            }};

            Log.jlog.debug("Stopped the timer");
        } catch (NoClassDefFoundError e) {
            Log.jlog.debug("No DB2 database, therefore no timer to stop.");
        } catch (Throwable e) {
            Log.jlog.error("Could not stop the DB2 timer thread", e);
        }
    }
}

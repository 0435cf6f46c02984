/*
 * Chooses the active Spring profile before the application context refreshes, reading
 * "database.profile" from an external properties file and using "jdbc" when none is found. The
 * servlet listener half stores the servlet context in a static field, and initialize hands it to
 * the resolver, so contextInitialized has to run before initialize for the resolver to see it.
 */
package de.is2.sign;

import de.is2.properties.resolver.LocationResolver;
import de.is2.sign.service.Log;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.support.ResourcePropertySource;

/**
 * For Initialization of Spring Profiles using values from properties
 *
 */

public class ProfileFromPropertiesInitalizer
        implements ApplicationContextInitializer<ConfigurableApplicationContext>, ServletContextListener {

    /**
     * Static state shared by the listener instance and the initializer instance.
     */
    protected static ServletContext servletContext;

    @Override
    public void initialize(ConfigurableApplicationContext ctx) {

        final LocationResolver locationResolver = new LocationResolver();

        locationResolver.setServletContext(servletContext);

        locationResolver.setExternalLocation("file:/etc/conf/#webappname#/insign.properties");

        String profiles = null;
        // An unreadable or missing file only logs a warning and leaves profiles null.
        try {
            ResourcePropertySource ps = new ResourcePropertySource(locationResolver.getExternalLocation());
            profiles = (String)ps.getProperty("database.profile");
        } catch (IOException exp) {
            Log.jlog.warn("Error reading " + locationResolver.getExternalLocation());
        }

        // The whole property value becomes one profile name.
        ctx.getEnvironment().setActiveProfiles(new String[] { profiles != null ? profiles : "jdbc" });

    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ProfileFromPropertiesInitalizer.servletContext = event.getServletContext();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // nothing to be done here
    }

}

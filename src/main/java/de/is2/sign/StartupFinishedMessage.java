/*
 * Logs a startup banner with the specification version at a custom START level, and reports start
 * and shutdown events to the optional metrics component. Because it auto-starts with phase
 * Integer.MAX_VALUE, Spring starts it after lower-phase lifecycle beans and stops it before them.
 * The volatile isRunning flag is set in start and cleared by either stop variant.
 */
package de.is2.sign;

import de.is2.Version;
import de.is2.sign.metrcis.IMetrics;
import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.service.Log;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.hibernate.exception.SQLGrammarException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Component to display a log message to inform about proper startup
 *
 */
@Component
@Scope("singleton")
public class StartupFinishedMessage implements SmartLifecycle {

    /**
     * Integer value 30000 equals Log4J's WARN, so START messages pass WARN thresholds such as the
     * stderr appender; 4 is the syslog equivalent.
     */
    public static class CustomLogLevel extends Level {
        public CustomLogLevel() {
            super(30000, "START", 4);
        }
    }

    private volatile boolean isRunning = false;

    @Autowired(required = false)
    IMetrics metrics; // NOSONAR

    @Override
    public void start() {
        isRunning = true;
        String specificationVersion = Version.class.getPackage().getSpecificationVersion();
        // A null or blank version prints as an empty string rather than "null".
        String version = StringUtils.isBlank(specificationVersion) ? "" : specificationVersion;

        Log.jlog.log(new CustomLogLevel(),
                new StringBuilder().append("\r\n\r\n").append("       _      _____ _           \r\n")
                        .append("      (_)___ / ___/(_)___ _____ \r\n")
                        .append("     / / __ \\\\__ \\/ / __ `/ __ \\\r\n")
                        .append("    / / / / /__/ / / /_/ / / / /\r\n")
                        .append("   /_/_/ /_/____/_/\\__, /_/ /_/    ").append(version).append("\r\n")
                        .append("                  /____/            \r\n").append("\r\n").toString());

        // A SQLGrammarException from the metrics store is swallowed so a startup or shutdown event
        // never aborts the lifecycle; other exceptions still propagate.
        try {
            if (metrics != null) {
                metrics.eventPositive(MetricsEvent.APPSTART, 0L);
            }
        } catch (SQLGrammarException e) {
            // ignored
        }

    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public int getPhase() {
        return Integer.MAX_VALUE;
    }

    /**
     * Spring waits for the callback, so r.run() must be reached; it is skipped only if
     * eventPositive throws something other than SQLGrammarException.
     */
    @Override
    public void stop(Runnable r) {
        try {
            if (metrics != null) {
                metrics.eventPositive(MetricsEvent.APPSHUTDOWN, 0L);
            }
        } catch (SQLGrammarException e) {
            // ignored
        }

        isRunning = false;
        r.run();
    }

    @Override
    public void stop() {
        try {
            if (metrics != null) {
                metrics.eventPositive(MetricsEvent.APPSHUTDOWN, 0L);
            }
        } catch (SQLGrammarException e) {
            // ignored
        }
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

}

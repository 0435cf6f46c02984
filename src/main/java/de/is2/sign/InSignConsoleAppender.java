/*
 * Console appender that hands every event, with this instance's installation ID, to
 * Log4JInitListener.defaultAppend before writing it as usual.
 */
package de.is2.sign;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class InSignConsoleAppender extends ConsoleAppender {
    /**
     * Fixed at construction and passed along on every append.
     */
    private final String installationID;

    public InSignConsoleAppender(PatternLayout layout, String target, String installationID) {
        super(layout, target);
        this.installationID = installationID;
    }

    @Override
    public void append(LoggingEvent event) {
        Log4JInitListener.defaultAppend(event, installationID);
        super.append(event);
    }
}

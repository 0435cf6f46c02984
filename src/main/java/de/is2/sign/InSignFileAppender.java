/*
 * Rolling file appender that hands every event, with this instance's installation ID, to
 * Log4JInitListener.defaultAppend before writing it to the file.
 */
package de.is2.sign;

import java.io.IOException;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class InSignFileAppender extends RollingFileAppender {
    private final String installationID;

    public InSignFileAppender(PatternLayout layout, String fileName, String installationID) throws IOException {
        // The log4j superclass opens the file here, which is why the constructor declares
        // IOException.
        super(layout, fileName);
        this.installationID = installationID;
    }

    @Override
    public void append(LoggingEvent event) {
        Log4JInitListener.defaultAppend(event, installationID);
        super.append(event);
    }
}

/*
 * Socket appender that hands every event, with this instance's installation ID, to
 * Log4JInitListener.defaultAppend before sending it as usual.
 */
package de.is2.sign;

import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;

public class InSignSocketAppender extends SocketAppender {
    private final String installationID;

    public InSignSocketAppender(String socketHost, int socketPort, String installationID) {
        super(socketHost, socketPort);
        this.installationID = installationID;
    }

    @Override
    public void append(LoggingEvent event) {
        Log4JInitListener.defaultAppend(event, installationID);
        super.append(event);
    }
}

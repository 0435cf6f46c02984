package de.is2.sign;

import de.is2.Version;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.properties.resolver.LocationResolver;
import de.is2.sign.service.Log;
import de.is2.utils.PasswordFilteringLayout;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Configure Log4J using properties
 */
@Component
@Scope("singleton")
public class Log4JInitListener implements PropertyReloadingWatcher, ServletContextListener {

    /**
     * Name of the MDC property containing a stacktrace (or null)
     */
    private static final String STACKTRACE_ID = "stacktrace";
    /**
     * Name of the MDC property containing the installation identifier
     */
    private static final String INSIGN_ID = "appID";
    /**
     * Name of the MDC property containing the version string
     *
     */
    private static final String VERSION_ID = "appVersion";
    /**
     * Name of the MDC property contianing the current invocation ID
     *
     */
    private static final String INVOCATION_ID = "invocationID";
    /**
     * Name of the MDC pproperty containing the current session id
     *
     */
    private static final String SESSION_ID = "sessionID";

    private static final String VERSION = Version.class.getPackage().getImplementationVersion();

    // ------ properties
    @Value("${logging.externalLog4JConfig}")
    private boolean externalLog4JConfig = false;

    @Value("${logging.externalLog4JConfigFile}")
    private String externalLog4JConfigFile;

    // ------ logging config
    @Value("${logging.logToConsole}")
    private boolean logToConsole = true;
    @Value("${logging.logToFiles}")
    private boolean logToFiles = true;
    @Value("${logging.logToSocket}")
    private boolean logToSocket = false;
    @Value("${logging.socketHost}")
    private String socketHost;
    @Value("${logging.socketPort}")
    private int socketPort = 0;

    @Value("${logging.logInSignOnly}")
    private boolean logInSignOnly = true; // log only insign logs and database
    @Value("${logging.logHibernate}")
    private boolean logHibernate;

    @Value("${logging.logDebug}")
    private boolean logDebug = true; // log debug output into debugFile
    @Value("${logging.errorLogFile}")
    private String errorLogFile;
    @Value("${logging.debugLogFile}")
    private String debugLogFile;
    @Value("${logging.verboseExceptionLog}")
    private boolean verboseExceptionLog; // also write full stacktraces on SEVERE into a separate logfile
    @Value("${logging.maxFileSize}")
    private String maxFileSize;
    @Value("${logging.maxBackups}")
    private int maxBackups;
    @Value("${logging.passwordFilter}")
    private boolean passwordFilter = true;

    @Value("${accounting.installationid}")
    private String installationID;

    @Autowired
    @Qualifier("locationResolver")
    private LocationResolver locResolver;

    private RollingFileAppender debugFileAppender;
    private RollingFileAppender errorFileAppender;
    private RollingFileAppender exceptionFileAppender;
    private ConsoleAppender sysoutAppender;
    private ConsoleAppender syserrAppender;

    // ------ implementation

    /**
     * (Re-)initalize Log4J
     */
    @PostConstruct
    public void initLogging() { // NOSONAR
        // configure Log4J
        BasicConfigurator.resetConfiguration();

        // Set before any branch so the external-config path also honours the filter flag.
        Log.setPasswordFilter(passwordFilter);

        if (externalLog4JConfig) {
            Log.jlog.info("Intitalizing logging from external File");
            ClassLoader cl = Log4JInitListener.class.getClassLoader();
            URL resource = cl.getResource(externalLog4JConfigFile);
            String filePath = resource == null ? null : resource.getFile();
            Path path = null;
            try {
                // Resolves the config file name next to the directory of the external properties
                // location; if the location is not a valid URL or URI this is logged and only the
                // classpath lookup from above remains.
                path = Paths.get(new URL(locResolver.getExternalLocation()).toURI()).getParent().resolve(externalLog4JConfigFile);
            } catch (MalformedURLException | URISyntaxException e1) {
                Log.jlog.error(e1);
            }

            // A file beside the external properties wins over the classpath resource, but only if
            // it exists on disk.
            if((path != null) && (path.toFile().exists())){
                filePath = path.toString();
            }

            // When an XML config is applied, the built-in appenders below are never created and
            // this method returns early.
            if ((filePath != null)) {
                Log.jlog.info("Intitalizing logging from external File");
                DOMConfigurator.configure(filePath);
                Log.jlog.info("External log4j configuration successful!");
                return;
            } else {
                Log.jlog.info("Failed to load logging from external File: Using internal configuration! ");
            }
        }

        Log.jlog.info("Intitalizing logging");

        // Reads the raw TPIC MDC keys; defaultAppend later copies them to sessionID and
        // invocationID and removes them from the event's own properties.
        String defaultPattern = "%-5p %d{dd.MM.yyyy HH:mm:ss,SSS} [S-%X{TPIC.sessionId}/I-%X{TPIC.invocationId}] %x %m%X{stacktrace}%n"; // NOSONAR
        // One layout instance is shared by all appenders, so password filtering applies to console
        // and files alike.
        PatternLayout layout = passwordFilter ? new PasswordFilteringLayout(defaultPattern) : new PatternLayout(defaultPattern); // NOSONAR

        sysoutAppender = new InSignConsoleAppender(layout, "System.out", installationID); // NOSONAR
        sysoutAppender.setThreshold(Level.DEBUG); // NOSONAR
        syserrAppender = new InSignConsoleAppender(layout, "System.err", installationID); // NOSONAR
        // stderr only gets WARN and above, while stdout gets DEBUG and above, so warnings and
        // errors appear on both streams when logDebug is on.
        syserrAppender.setThreshold(Level.WARN); // NOSONAR

        debugFileAppender = null;
        // Null only when no property is set and no location resolver is injected; then no debug
        // file is written.
        if (createDebugFilename() != null) {
            try {
                debugFileAppender = new InSignFileAppender(layout, createDebugFilename(), installationID); // NOSONAR
                debugFileAppender.setMaxFileSize(maxFileSize); // NOSONAR
                debugFileAppender.setMaxBackupIndex(maxBackups); // NOSONAR
                debugFileAppender.setThreshold(Level.DEBUG); // NOSONAR
            } catch (IOException e) {
                Log.jlog.error("failed to initialize error file appender", e); // NOSONAR
            }
        }

        errorFileAppender = null;
        if (createErrorFilename() != null) {
            try {
                errorFileAppender = new InSignFileAppender(layout, createErrorFilename(), installationID); // NOSONAR
                errorFileAppender.setMaxFileSize(maxFileSize); // NOSONAR
                errorFileAppender.setMaxBackupIndex(maxBackups); // NOSONAR
                errorFileAppender.setThreshold(Level.WARN); // NOSONAR
            } catch (IOException e) {
                Log.jlog.error("failed to initialize error file appender", e); // NOSONAR
            }
        }

        exceptionFileAppender = null;
        String exceptionFilename = createLogfilename(null, "logs/#webappname#_exceptions.log");
        if (verboseExceptionLog && exceptionFilename != null) {
            try {
                exceptionFileAppender = new InSignFileAppender(layout, exceptionFilename, installationID); // NOSONAR
                exceptionFileAppender.setMaxFileSize(maxFileSize); // NOSONAR
                exceptionFileAppender.setMaxBackupIndex(maxBackups); // NOSONAR
            } catch (IOException e) {
                Log.jlog.error("failed to initialize exception file appender", e); // NOSONAR
            }
        }

        // With logInSignOnly, appenders go on the "insign" logger and other libraries stay silent
        // except Hibernate when enabled below.
        Logger logger = logInSignOnly ? Logger.getLogger("insign") : Logger.getRootLogger(); // NOSONAR
        Logger exLogger = Logger.getLogger("insign-exceptions"); // NOSONAR
        configureLogger(logger, exLogger);

        // log hibernate messages if requested
        if (logInSignOnly && logHibernate) {
            configureLogger(Logger.getLogger("org.hibernate"), exLogger); // NOSONAR
        }

        // Replaces the shared logger used everywhere else, so earlier messages in this method went
        // to whatever logger was set before.
        Log.jlog = logger; // NOSONAR
        Log.jlog.info("Logging initalized");
        Log.jlog.info("Application core version is "+Version.class.getPackage().getSpecificationVersion());
    }

    /**
     * Attaches the already built appenders to the given loggers according to the flags; an
     * appender that failed to build (null) is skipped for the files.
     */
    protected void configureLogger(Logger defaultLogger, Logger exLogger) {
        if (logToConsole) {
            if (logDebug) {
                defaultLogger.addAppender(sysoutAppender); // NOSONAR
            }
            if (verboseExceptionLog) {
                exLogger.addAppender(syserrAppender); // NOSONAR
            }
            // syserr is added regardless of logDebug, so warnings reach the console even with
            // debug output off.
            defaultLogger.addAppender(syserrAppender); // NOSONAR
        }
        if (logToFiles) {
            if (logDebug && debugFileAppender != null) {
                defaultLogger.addAppender(debugFileAppender); // NOSONAR
            }
            if (errorFileAppender != null) {
                defaultLogger.addAppender(errorFileAppender); // NOSONAR
                if (verboseExceptionLog && exceptionFileAppender != null) {
                    exLogger.addAppender(exceptionFileAppender); // NOSONAR
                }
            }
        }
        if (logToSocket) {
            // A new socket appender is made on each call, so the default logger and the Hibernate
            // logger each get their own connection.
            SocketAppender socketAppender = new InSignSocketAppender(socketHost, socketPort, installationID); // NOSONAR
            // Delay in milliseconds: 5000 means 5 seconds between reconnection attempts.
            socketAppender.setReconnectionDelay(5000); // 5secs delay on reconnect
            socketAppender.setThreshold(Level.DEBUG); // NOSONAR
            defaultLogger.addAppender(socketAppender); // NOSONAR
            if (verboseExceptionLog) {
                exLogger.addAppender(socketAppender);
            }
        }
    }

    /**
     * Create the debug logfile name. This method returns the value of property
     * "debugLogFile" if set or a default value below catalina.base (or the
     * working directory) if it can be determined. Otherwise, <tt>null</tt>
     * will be returned.
     *
     * @return the name of the debug logfile either the configured value, a
     *         default value or <tt>null</tt>
     *
     */
    public String createDebugFilename() {

        return createLogfilename(debugLogFile, "logs/#webappname#_debug.log");
    }

    /**
     * Create the error logfile name. This method returns the value of property
     * "errorLogFile" if set or a default value below catalina.base (or the
     * working directory) if it can be determined. Otherwise, <tt>null</tt>
     * will be returned.
     *
     * @return the name of the error logfile either the configured value, a
     *         default value or <tt>null</tt>
     *
     */
    public String createErrorFilename() {
        return createLogfilename(errorLogFile, "logs/#webappname#_error.log");
    }

    /**
     * A non-blank property is returned as is; otherwise the template is resolved and placed below
     * catalina.base, or below the working directory when that system property is blank. Returns
     * null only without a resolver.
     */
    public String createLogfilename(String propertyValue, String fileNameTemplate) {
        if (StringUtils.isNotBlank(propertyValue)) {
            return propertyValue;
        } else if (locResolver != null) {
            String fileName = locResolver.process(fileNameTemplate);
            String catalina = System.getProperty("catalina.base");
            File root = new File(".");
            File outFile = new File(root, fileName);
            if (StringUtils.isNotBlank(catalina)) {
                root = new File(catalina);
                outFile = new File(root, fileName);
            }
            return outFile.getAbsolutePath();
        }

        return null;
    }

    /**
     * Initiate a rolling over of the debug appender log file
     */
    public void rollOverDebugLog() {
        // Throws NullPointerException when the debug appender was not created, e.g. with an
        // external config or a failed file open.
        debugFileAppender.rollOver();
    }

    /**
     * Initiate a rolling over of the error log appender
     */
    public void rollOverErrorLog() {
        errorFileAppender.rollOver();
    }

    /**
     * Rebuilds the whole logging setup with the current property values.
     */
    public void propertiesRealoded() {
        initLogging();
    }

    // --------------------------------------------------------- Public Methods

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        initLogging();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // nothing to be done here
    }

    /**
     * Moves the TPIC session and invocation IDs to the names used by the appenders.
     * Objects.toString turns a missing ID into the string "null", so both keys are always present.
     */
    public static void defaultAppend(LoggingEvent event, String installID) {
        event.setProperty(SESSION_ID, Objects.toString(event.getMDC("TPIC.sessionId")));
        event.setProperty(INVOCATION_ID, Objects.toString(event.getMDC("TPIC.invocationId")));
        event.removeProperty("TPIC.sessionId");
        event.removeProperty("TPIC.invocationId");
        // VERSION is null when the jar manifest has no Implementation-Version; then the key is
        // left unset.
        if (VERSION != null) {
            event.setProperty(VERSION_ID, VERSION);
        }
        if (installID != null) {
            event.setProperty(INSIGN_ID, installID);
        }
    }

    public LocationResolver getLocResolver() {
        return locResolver;
    }

    public void setLocResolver(LocationResolver locResolver) {
        this.locResolver = locResolver;
    }
}

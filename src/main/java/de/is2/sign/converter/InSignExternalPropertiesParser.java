package de.is2.sign.converter;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;
import de.is2.sign.service.model.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * This class parses an external properties file and returns the css.
 */
@Component
@Scope("singleton")
public class InSignExternalPropertiesParser implements PropertyReloadingWatcher {

    @Value("${css.externalproperties}")
    private String externalProperties;

    /**
     * Built lazily on first use and rebuilt on every properties reload.
     */
    private CSSConfig staticConfig;

    /**
     * Returns the correct InSignExternalPropertiesParser.CSS-Container for the current session. If the session-config includes a external-properties-file,
     * this config will be used.
     *
     * @param session current session, may be null
     * @return staticConfig or a new CSSConfig depending on the current session-config
     */
    public CSSConfig getCustomerStyles(Session session) {
        // A session-level source takes precedence. It is parsed on every call, never cached, and
        // marked with session = true.
        if (session != null) {
            String externalPropertiesSession = session.getSessionConfigMutable().getExternalPropertiesURL();
            if (StringUtils.isNotBlank(externalPropertiesSession)) {
                return new CSSConfig(parseProperties(externalPropertiesSession), true);
            }
        }
        if (staticConfig == null) propertiesRealoded();
        return staticConfig;
    }

    /**
     * Resolution order: inline CSS, then the loaded file if it is CSS, otherwise the file read as
     * key=value properties and filled into the template. A blank input or any IOException yields
     * "".
     */
    private String parseProperties(String externalPropertiesURL) {
        if (StringUtils.isBlank(externalPropertiesURL)) return "";
        try {
            // Valid CSS
            if (InSignCssVariablesProcessor.isValidCSS(externalPropertiesURL)) return externalPropertiesURL;
            // Path to style-properties
            String externalFile = getFile(externalPropertiesURL);
            // Custom css
            if (InSignCssVariablesProcessor.isValidCSS(externalFile)) return externalFile;
            // Key-Value pairs
            return getFilledTemplate(externalFile);
        } catch (IOException e) {
            Log.jlog.warn("Error loading customer-styles", e);
        }
        return "";
    }

    protected String getFilledTemplate(String externalFile) throws IOException {
        // Load Properties and stylesTemplate
        Properties props = new Properties();
        props.load(new StringReader(externalFile));
        String stylesTemplate = getFileAsString("customer-styles-template.css");
        // Replace Placeholders in Template with entries in properties-file
        Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = pattern.matcher(stylesTemplate);
        while (matcher.find()) {
            // Placeholders without a property become empty. The value is appended directly so '$'
            // and '\' in it are not treated as group references.
            Object replacement = props.get(matcher.group(1));
            matcher.appendReplacement(buffer, "");
            if (replacement != null) buffer.append(replacement.toString());
        }
        matcher.appendTail(buffer);
        // Return template-filled-with-vals as string
        return buffer.toString();
    }

    protected String getFile(String path) {
        try {
            // Strings that parse as a URL are fetched with GET; everything else is treated as a
            // classpath path.
            if (isValidURL(path)) {
                URL url = new URL(path);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                return IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8.toString());
            } else {
                try {
                    // First tries ../../css/<path>, then <path> itself as a classpath resource.
                    // Any other read failure yields "".
                    return IOUtils.toString(new ClassPathResource(".." + File.separator + ".." + File.separator + "css" + File.separator + path)
                            .getInputStream(), StandardCharsets.UTF_8.toString());
                } catch (FileNotFoundException e) {
                    // not inside webapp, so it needs to be inside jar
                    return IOUtils.toString(new ClassPathResource(path)
                            .getInputStream(), StandardCharsets.UTF_8.toString());
                }
            }
        } catch (IOException e) {
            return "";
        }
    }

    private boolean isValidURL(String path) {
        try {
            new URL(path);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    protected String getFileAsString(String filename) throws IOException {
        return IOUtils.toString(new ClassPathResource(filename).getInputStream(), StandardCharsets.UTF_8.toString());
    }

    /**
     * Reload callback: the static config is rebuilt from the configured value each time.
     */
    @Override
    public void propertiesRealoded() {
        // Incoming String can be: css, or URL / path of a properties-file
        staticConfig = new CSSConfig(parseProperties(externalProperties), false);
    }

    public String getExternalProperties() {
        return externalProperties;
    }

    public void setExternalProperties(String externalProperties) {
        this.externalProperties = externalProperties;
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its parser. Lombok's
     * constructor takes (style, session) in field order.
     */
    @AllArgsConstructor
    @Data
    public class CSSConfig {

        private final String style;

        /**
         * True if the style of this instance are set by the session.
         */
        private final boolean session;
    }
}

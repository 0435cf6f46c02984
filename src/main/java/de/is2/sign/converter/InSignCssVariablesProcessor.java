package de.is2.sign.converter;

import com.helger.css.ECSSVersion;
import com.helger.css.decl.CascadingStyleSheet;
import com.helger.css.handler.DoNothingCSSParseExceptionCallback;
import com.helger.css.reader.CSSReader;
import com.helger.css.reader.CSSReaderSettings;
import com.helger.css.reader.errorhandler.DoNothingCSSParseErrorHandler;

import de.is2.sign.service.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InSignCssVariablesProcessor {

    /**
     * Captures the body of each :root block. (?s) lets it span lines, and the lazy match ends at
     * the first closing brace.
     */
    private static final Pattern PATTERN_VARIABLES_DEFINITION = Pattern.compile("(?is):root\\s*\\{(.*?)\\}");
    /**
     * Splits a body into name/value pairs. The name stops at a colon or whitespace, and the value
     * runs to the next semicolon, so a declaration without a closing semicolon is not picked up.
     */
    private static final Pattern PATTERN_VARIABLES_BODY = Pattern.compile("(?i)([^:\\s]*)\\s*:\\s*(.+?);");
    /**
     * Captures everything inside var(...) up to the first ')', so "var(--a, red)" looks up the key
     * "--a, red".
     */
    private static final Pattern PATTERN_VARIABLE_HOLDER = Pattern.compile("(?i)var\\s*\\((.+?)\\)");

    @Autowired
    private ApplicationContext context;

    /**
     * @param css CSS files without file extension
     * @return parsed and merged string
     */
    public String parseCss(final String... css) {
        // The default palette is loaded first so passed files override it. Among passed files,
        // later ones override earlier ones.
        Map<String, String> baseMap = extractVariableMap(getDefaultCss());
        String cssComplete = "";
        // If every argument is blank, the result is "" even though the default palette was read.
        if (isNotBlank(css)) {
            for (String cssFile : css) {
                baseMap.putAll(extractVariableMap(cssFile));
            }
            for (String cssFile : css) {
                cssComplete = cssComplete + "\n" + getCss(cssFile);
            }
            // The joined text goes through getCss again and passes through unchanged only when it
            // parses as CSS with rules.
            return parseCss(cssComplete, baseMap);
        }
        return "";
    }

    /**
    * @param template mail template the styles are prepended to
    * @param additionalCss CSS files without file extension
    * @return template with prepended styles and inserted variables
    */
    public String parseCssForMail(String template, final String... additionalCss) {
        StringBuilder html = new StringBuilder(); 
        Map<String, String> baseMap = extractVariableMap(getDefaultCss());
        // Without additional files there is no style block, and only default-palette variables are
        // substituted in the template.
        if (isNotBlank(additionalCss)) {
            for (String cssFile : additionalCss) {
                baseMap.putAll(extractVariableMap(cssFile));
            }
            html.append("<head><style>");
            for (String cssFile : additionalCss) {
                // The :root selectors are renamed in the emitted style block. Their variables were
                // already collected above.
                html.append(getCss(cssFile).replaceAll("(?i):root", "@variables"));
            }      
            html.append("</style></head>");
        }        
        html.append(template);
        return parseCssString(html.toString(), baseMap); 
    }

    /**
     * @param css String containing css code
     * @param variables Map with all key-value pairs
     * @return parsed and merged string
     */
    protected String parseCssString(final String css, final Map<String, String> variables) {
        String cssReplaced = css;
        if (StringUtils.isBlank(cssReplaced)) {
            return "";
        }
        if (variables != null && !variables.isEmpty()) {
            // Values may contain var() themselves, so replacement repeats. At most six passes run,
            // after which the first var() still present is logged.
            int breaker = 5;
            while (containsAnyVariables(cssReplaced)) {
                cssReplaced = replaceVariables(cssReplaced, variables);
                if (breaker-- == 0) {
                    Matcher m = PATTERN_VARIABLE_HOLDER.matcher(cssReplaced);
                    m.find();
                    Log.jlog.error(m.group() + ": no replacement found!");
                    break;
                }
            }
            return cssReplaced;
        } else {
            // In case there are no variables, just do a straight copy of css file
            return cssReplaced;
        }
    }

    protected String parseCss(final String css, final Map<String, String> variables) {
        return parseCssString(getCss(css), variables);
    }

    /**
     * Extract variables and their replacement value from the content of a :root entity
     * 
     * @param variablesBody Body of the :root definition from the css file
     * @return Map with all key-value pairs
     */
    protected Map<String, String> extractVariables(final String variablesBody) {
        // When a name repeats, the later value wins and a warning is logged.
        Map<String, String> map = new HashMap<>();
        Matcher m = PATTERN_VARIABLES_BODY.matcher(variablesBody);
        while (m.find()) {
            String key = m.group(1);
            String value = m.group(2);
            if (map.containsKey(key)) {
                Log.jlog.warn("A duplicate variable name found with name: " + key + " and value: " + value + ".");
            } 
            map.put(key, value);
        }
        return map;
    }

    /**
     * @param css CSS file without file extension
     * @return all custom variables and their replacement values as key-value-pair
     */
    protected Map<String, String> extractVariableMap(final String css) {
        Map<String, String> map = new HashMap<>();
        // The argument may be a resource path or inline CSS; getCss decides which.
        String cssData = getCss(css);
        if (StringUtils.isBlank(cssData)) {
            return map;
        }
        StringBuffer sb = new StringBuffer();

        Matcher m = PATTERN_VARIABLES_DEFINITION.matcher(cssData);
        while (m.find()) {
            String variablesBody = m.group(1);
            map.putAll(extractVariables(variablesBody));
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        return map;
    }

    protected String getDefaultCss() {
        return "/css/farbpalette";
    }

    /**
     * @param file CSS file without file extension, or css code
     * @return string of the passed css file
     */
    protected String getCss(final String file) {
        try {
            if (StringUtils.isBlank(file)) {
                return "";
            }
            // Maybe css data is already stored in the file variable
            if (isValidCSS(file)) {
                return file;
            } else {
                return IOUtils.toString(context.getResource(file + ".css").getInputStream(), StandardCharsets.UTF_8.toString());
            }
        } catch (IOException e) {
            // Read failures are logged and yield "", so callers see an empty map or empty CSS.
            Log.jlog.error(e);
            return "";
        }
    }

    /**
     * @param file String
     * @return true if file contains any valid css rules
     */
    protected static boolean isValidCSS(final String file) {
        // Parse the CSS leniently, ignoring all parse errors
        CascadingStyleSheet css = CSSReader.readFromStringReader(
                file,
                new CSSReaderSettings().setBrowserCompliantMode(true).setCSSVersion(ECSSVersion.CSS30).setCustomExceptionHandler(new DoNothingCSSParseExceptionCallback()).setCustomErrorHandler(new DoNothingCSSParseErrorHandler()));

        // Returns false both for text that yields no stylesheet and for a stylesheet without
        // rules.
        return css != null && css.hasRules();
    }

    protected static boolean containsAnyVariables(final String search) {
        Matcher m = PATTERN_VARIABLE_HOLDER.matcher(search);
        return m.find();
    }

    /**
     * @param css css file as string with custom variables inside
     * @param variables Map with all key-value pairs
     * @return css as string with inserted variables
     */
    protected String replaceVariables(final String css, final Map<String, String> variables) {
        StringBuffer sb = new StringBuffer();
        Matcher m = PATTERN_VARIABLE_HOLDER.matcher(css);
        while (m.find()) {
            String oldMatch = m.group();
            String variableName = m.group(1);
            String variableValue = variables.get(variableName);
            // Names without an entry keep their var(...) text, so the loop in parseCssString finds
            // them again.
            if (variableValue != null) {
                String newReplacement = oldMatch.replace(oldMatch, variableValue);
                // quoteReplacement keeps '$' and '\' in values literal. The value is trimmed.
                m.appendReplacement(sb, Matcher.quoteReplacement(newReplacement.trim()));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns true if at least one element is non-blank, and false for a null or empty array.
     */
    protected static boolean isNotBlank(final String[] array) {
        if (ArrayUtils.isNotEmpty(array)) {
            for (String string : array) {
                if (StringUtils.isNotBlank(string)) {
                    return true;
                }
            }
        }
        return false;
    }
}

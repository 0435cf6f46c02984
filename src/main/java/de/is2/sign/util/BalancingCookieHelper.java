/*
 * Writes a node ID into the balancing cookie, appended to the cookie value after workerSeperator,
 * and can answer with a 307 redirect so the client repeats its request with the new cookie. This
 * server's node ID comes from balancing.nodeid. When that is blank, initWorkerID looks it up
 * through BalancingCookieDAO (file or database), falls back to the client's own cookie, and saves
 * the result. workerID is only ever overwritten with a non-blank value, so once it is set, every
 * later initWorkerID call returns at once. A separate X-Redirect cookie carries a redirect count.
 */
package de.is2.sign.util;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Lastverteilung durch setzen der NodeID in Cookie
 *
 */
@Component
public class BalancingCookieHelper implements PropertyReloadingWatcher {

  public final static String REDIRECT_COOKIE = "X-Redirect";

  @Value("${balancing.active}")
  private boolean balancingActive;

  @Value("${balancing.workerSeperator}")
  private String workerSeperator;

  /**
   * Template for the cookie value and its attributes; setCookie replaces its first "##value##"
   * with the value it builds.
   */
  @Value("${balancing.cookieValue}")
  private String cookieValue;

  @Value("${balancing.cookieName}")
  private String cookieName;

  /**
   * A blank value turns on detection in initWorkerID; a non-blank one, configured or detected,
   * ends it.
   */
  @Value("${balancing.nodeid}")
  private String workerID;

  @Value("${balancing.alwayssetcookie}")
  private boolean alwaysSetCookie;

  /**
   * Selects the properties file instead of the nodeconfig table for reading and storing the node
   * ID.
   */
  @Value("${balancing.propertyfile.active}")
  private boolean propertyfileActive;

  @PersistenceContext
  private EntityManager em;

  @Autowired
  private BalancingCookieDAO balancingCookieDAO;

  /*
   * NodeID wird serverspezifisch aus der Datenbanktabelle "nodeconfig" oder aus der Property-Datei gelesen. Ist dort
   * keine hinterlegt, wird sie aus dem Cookie ermittelt und gespeichert.
   */
  public void initWorkerID(String serverID, Cookie[] cookies) throws Exception{
    if (!balancingActive) {
      return;
    }
    if (StringUtils.isNotBlank(this.workerID)) {
      return;
    }

    if (StringUtils.isBlank(serverID)) {

      Log.jlog.error("NodeID auto detection: serverID returns nothing. Auto detection disabled.");
      return;
    }

    String myNodeID = null;
    try {
      // A failed lookup is only logged and treated like a missing entry, so detection goes on with
      // the cookie.
      myNodeID = propertyfileActive ? balancingCookieDAO.readNodeIDFromPropertyFile(serverID) : balancingCookieDAO.readNodeIDFromDB(serverID);
    } catch (Exception exp) {
      Log.jlog.error(exp);
    }

    if (StringUtils.isNotBlank(myNodeID)) {
      Log.jlog.debug("NodeID auto detection: WorkerID read from database is " + myNodeID);
      this.workerID = myNodeID;
    } else {
      // Fallback: the node that the client's cookie already names is taken as this server's node
      // and stored.
      String cookieNodeID = detectWorkerIDFromCookies(cookies);
      if (StringUtils.isNotBlank(cookieNodeID)) {
        Log.jlog.debug("NodeID auto detection: WorkerID extracted from cookie is " + cookieNodeID);
        try {
          if (propertyfileActive) {
            balancingCookieDAO.writeNodeIDToPropertyFile(serverID, cookieNodeID);
          } else {
            balancingCookieDAO.writeNodeIDToDB(serverID, cookieNodeID);
          }
        } catch (Exception exp) {
          Log.jlog.error(exp);
        }
        // Assigned even when storing failed, so this instance keeps the ID while the store may
        // still lack it.
        this.workerID = cookieNodeID;
      } else {
        // Wir speichern den "leeren" Wert ab
        try {
            // workerID stays blank on this path, so the next call repeats the whole detection; the
            // file gets "" and the table gets a null nodeid.
            if (propertyfileActive) {
              balancingCookieDAO.writeNodeIDToPropertyFile(serverID, "");
            } else {
              balancingCookieDAO.writeNodeIDToDB(serverID, null);
            }
        } catch (Exception exp) {
          Log.jlog.error(exp);
        }
      }
    }
  }

  /**
   * Returns the text after the first separator in the first cookie named cookieName, up to the
   * next character that occurs in the separator, or the whole value when the separator is blank.
   * Example: separator "." and value "abc123.node2.x" give "node2". Returns null when the cookie
   * is missing or blank, or when the separator does not occur.
   */
  public String detectWorkerIDFromCookies(Cookie[] cookies) {
    Cookie c = null;
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(cookieName)) {
          c = cookie;
          break;
        }
      }
    }

    if (c != null && c.getValue() != null && StringUtils.isNotBlank(c.getValue())) {
      if (!StringUtils.isNotBlank(workerSeperator)) {
        String val = c.getValue();
        Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " ==> found workerid to be " + val);
        return val;
      } else {
        Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " for your reference: workerSeperator=" + workerSeperator);
        final String regex = Pattern.quote(workerSeperator) + "([^"+Pattern.quote(workerSeperator)+"]*)";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(c.getValue());
        if (matcher.find()) {
          final String val = matcher.group(1);
          Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " ==> found workerid to be " + val);
          return val;
        } else {
          Log.jlog.debug("NodeID auto detection: trying to extract workerID from cookie value " + c.getValue() + " ==> not found");
        }
      }
    }

    return null;
  }

  public void setCookie(final String value, final HttpServletRequest request, final HttpServletResponse response) {
    // Example with separator ".", value "node2": an existing cookie "abc123.node1" becomes
    // "abc123.node2"; "abc123" becomes "abc123.node2" by appending; with no cookie the value is
    // just ".node2".
    String worker = workerSeperator + value;

    Cookie c = getSessionCookie(request);
    if (c != null && c.getValue() != null && StringUtils.isNotBlank(c.getValue())) {
      if (containsWorkerID(c)) {
        // With a blank separator the regex is ".*", so the whole old value is replaced.
        worker = c.getValue().replaceFirst(getWorkerRegex(), worker);
      } else {
        worker = c.getValue() + worker;
      }
    }

    String cookie = cookieValue;
    cookie = cookie.replaceFirst("##value##", worker);

    Log.jlog.debug("Balancing: set Set-Cookie " + cookieName + "=" + cookie);
    // The raw header carries the template's attributes exactly as configured.
    response.addHeader("Set-Cookie", cookieName + "=" + cookie);
  }

  /**
   * True when the value contains the separator; with a blank separator the ".*" regex matches any
   * value, even an empty one.
   */
  protected boolean containsWorkerID(final Cookie cookie) {
    final Pattern pattern = Pattern.compile(getWorkerRegex());
    return pattern.matcher(cookie.getValue()).find();
  }

  protected String getCookie(final HttpServletRequest request, final String cookieName) {
    if (cookieName == null) {
      return null;
    }

    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (cookie.getName() != null && cookie.getName().equals(cookieName)) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Liefert das Balancing-Cookie aus dem Request.
   */
  protected Cookie getSessionCookie(final HttpServletRequest request) {
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (cookie.getName() != null && cookie.getName().equals(cookieName)) {
          Log.jlog.debug("Balancing: read Cookie " + cookieName + "=" + cookie.getValue());
          return cookie;

        }
      }
    }
    return null;
  }

  /**
   * Missing, blank or non-numeric values count as 0.
   */
  public int getRedirectCount(final HttpServletRequest request) {
    final String value = getCookie(request, REDIRECT_COOKIE);
    try {
      return StringUtils.isNotBlank(value) ? Integer.parseInt(value) : 0;
    } catch (NumberFormatException exp) {
    }
    return 0;
  }

  public void addRedirectCookie(final HttpServletResponse response, final int count) {
    // Path=/ makes the counter visible on every path of the host, and HttpOnly keeps it away from
    // scripts.
    response.addHeader("Set-Cookie", REDIRECT_COOKIE + "=" + count + ";PATH=/;HttpOnly");
  }

  public void setCookieAndRedirect(final String node, final HttpServletRequest req, final HttpServletResponse resp) {
    Log.jlog.debug("Balancing: set Cookie to node " + node + " and redirect (307) client for his request to " + getQueryURL(req));
    setCookie(node, req, resp);
    // 307 makes the client repeat the same method and body at the same URL, now carrying the new
    // cookie.
    resp.setStatus(307);
    resp.addHeader("Location", getQueryURL(req));
  }

  /**
   * The redirect target keeps the query string when there is one.
   */
  public String getQueryURL(HttpServletRequest request) {
    StringBuffer requestURL = request.getRequestURL();
    String queryString = request.getQueryString();
    if (queryString == null) {
      return requestURL.toString();
    } else {
      return requestURL.append('?').append(queryString).toString();
    }
  }

  @PostConstruct
  public void validateProperties() {
    // Logs the mode once at startup and again after each property reload.
    if (isBalancingActive() && StringUtils.isBlank(workerID)) {
      Log.jlog.info("balancing.workerid is not set an will therefore dynamically read from the database table nodeconfig.");
    } else {
      Log.jlog.info("This node is configured as node '" + workerID + "'");
    }
  }

  /**
   * Matches the separator plus the following characters up to the next separator character, which
   * is the node part that setCookie replaces.
   */
  protected String getWorkerRegex() {
    return (StringUtils.isBlank(workerSeperator) ? ".*" : Pattern.quote(workerSeperator) + "[^"+Pattern.quote(workerSeperator)+"]*");
  }

  /**
   * Reached through PropertyReloadingWatcher; it only logs the settings again and changes no
   * field.
   */
  @Override
  public void propertiesRealoded() {
    validateProperties();
  }

  public boolean isBalancingActive() {
    return balancingActive;
  }

  public void setBalancingActive(boolean balancingActive) {
    this.balancingActive = balancingActive;
  }

  public void setWorkerSeperator(String workerSeperator) {
    this.workerSeperator = workerSeperator;
  }

  public String getWorkerSeperator() {
    return workerSeperator;
  }

  public String getCookieValue() {
    return cookieValue;
  }

  public void setCookieValue(String cookieValue) {
    this.cookieValue = cookieValue;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  public String getWorkerID() {
    return workerID;
  }

  public boolean isAlwaysSetCookie() {
    return alwaysSetCookie;
  }

  public boolean isPropertyfileActive() {
    return propertyfileActive;
  }

}

/*
 * Finds the web application name through the injected ServletContext and puts it in place of the
 * "#webappname#" placeholder in path strings, such as the default node-table path of
 * BalancingCookieDAO. It also sets no-cache response headers.
 */
package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

@Component
public class ServletHelper implements ServletContextAware {

  protected String placeholder = "#webappname#";
  /**
   * Set by Spring through ServletContextAware; it stays null outside a web application context,
   * and then process works with empty paths.
   */
  private ServletContext servletContext;

  /*
   * replaces the placeholder within the given string with the name of the
   * web application
   */
  public String process(final String string) {
    return process(string, "properties");
  }

  /*
   * replaces the placeholder within the given string with the name of the
   * web application, falling back to the given default
   */
  public String process(final String string, final String platzhalter) {
    // Strings without the placeholder are returned unchanged, and no context data is read.
    if (string.contains(placeholder)) {
      String replacement = platzhalter;
      if (servletContext != null) {
        Log.jlog.info("servletcontext.realPath: " + servletContext.getRealPath(""));
        Log.jlog.info("servletcontext.contextPath: " + servletContext.getContextPath());
        Log.jlog.info("servletcontext.servletContextName: " + servletContext.getServletContextName());
      }

      String contextPath = servletContext != null ? servletContext.getContextPath() : "";
      String rootPath = servletContext != null ? servletContext.getRealPath("") : "";

      // The first match wins: the context path without its leading slash, e.g. "/sign" gives
      // "sign"; for a root deployment, the last segment of the real path, e.g. ".../webapps/ROOT"
      // gives "ROOT"; the servlet context name only when the real path is null; and the argument
      // platzhalter if that name is null too.
      if (contextPath.length() > 0) {
        Log.jlog.info("Using 'servletcontext.contextPath' to store properties.");
        if (contextPath.charAt(0) == '/') {
          contextPath = contextPath.substring(1);
        }
        replacement = contextPath;
      } else if (rootPath != null) {
        // last segment of the real path is used as name
        File file = new File(rootPath);
        replacement = file.getName();
        Log.jlog.info("Using 'servletcontext.realPath' to store properties.");
      } else {
        String name = servletContext != null ? servletContext.getServletContextName() : "insign";
        Log.jlog.info("Using 'servletcontext.servletContextName' to store properties.");
        if (name != null) {
          replacement = name;
        }
      }
      // replaceAll treats the placeholder as a regex and gives $ and \ in the replacement a
      // special meaning; every occurrence is replaced.
      return string.replaceAll(placeholder, replacement);
    }

    return string;
  }


  public static void setNoCacheHeader(HttpServletResponse resp) {
    resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", 0);
  }

  public String getPlaceholder() {
    return placeholder;
  }

  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public void setServletContext(ServletContext servletContext) {
    this.servletContext = servletContext;
  }

}

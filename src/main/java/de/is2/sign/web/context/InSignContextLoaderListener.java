/*
 * Reports a failed Spring root-context startup to the metrics bean and then rethrows the failure.
 * The partly built context is read from the superclass, its IMetrics bean records an APPSTART
 * failure, and any error during that report is only logged.
 */
package de.is2.sign.web.context;

import de.is2.sign.metrcis.IMetrics;
import de.is2.sign.metrcis.MetricsEvent;
import de.is2.sign.service.Log;

import java.lang.reflect.Field;

import javax.servlet.ServletContextEvent;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

public class InSignContextLoaderListener extends ContextLoaderListener {

  @Override
  public void contextInitialized(ServletContextEvent event) {
    try {
      super.contextInitialized(event);        
    } catch (Throwable exp) {
      try {
        // Read the partially built context to report the startup failure
        Field contextfld = ContextLoader.class.getDeclaredField("context");
        // The context field is private in Spring's ContextLoader, so reflection must lift access
        // before reading it.
        contextfld.setAccessible(true);
        ApplicationContext context = (ApplicationContext)contextfld.get(this);
        if (context != null) {
          IMetrics metrics = context.getBean(IMetrics.class);
          System.out.println(metrics);
          if (metrics != null) {
            metrics.eventFailure(MetricsEvent.APPSTART, 0L, exp);
          }          
        }
      } catch (Exception e) {
        // A failure while reporting is logged and swallowed so it cannot replace the original
        // startup error.
        Log.jlog.error(e);
      }
      // Rethrowing the original throwable makes the container still see the startup as failed.
      throw exp;
    }
  }

}

/*
 * Spring calls the @PreDestroy method when the container destroys this singleton, and it logs one
 * info line marking shutdown.
 */
package de.is2.sign;

import de.is2.sign.service.Log;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Logs the application shutdown.
 */
@Component
@Scope("singleton")
public class ApplicationCleanup {

    @PreDestroy
    public void cleanup(){
        Log.jlog.info("Application shutdown initiated.");
    }
}

/*
 * Imports session templates from the resource at the configured publictemplates.path once when the
 * Spring context starts, and again whenever properties are reloaded. Both start() and
 * propertiesRealoded() go through importTemplates(), which passes the opened input stream to the
 * template service's privateImport. Import errors are logged, not rethrown.
 */
package de.is2.sign.start.template;

import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.service.Log;
import de.is2.sign.utils.FileReferenceUtil;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class TemplatesAutoImport implements SmartLifecycle, PropertyReloadingWatcher {
	
	@Value("${publictemplates.path}")
	private String filereference;
	
	private volatile boolean isRunning = false;
	
	@Autowired
	private SessionTemplateInSignService sessionTemplateInSignService;
	

	@Override
	public void start() {
		// Set before the import runs, so isRunning() reports true even when the import fails.
		isRunning = true;
		try {
			Log.jlog.info("Starting AutoImport...");
			importTemplates();
			Log.jlog.info("Finishing AutoImport...");
		} catch (Exception e) {
			Log.jlog.error("failed to AutoImport session templates", e);
		}
	}


	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public int getPhase() {
		// As a SmartLifecycle phase, 2 means this bean starts after beans in lower phases and
		// stops before them.
		return 2;
	}

    @Override
    public void stop(Runnable r) {
        isRunning = false;
        // The callback must be run to tell the container that stopping has finished.
        r.run();
    }

    @Override
    public void stop() {
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }
    
    private void importTemplates() throws IOException {
    	// A null, empty or whitespace-only path skips the import with only a debug log.
    	if (StringUtils.isNotBlank(filereference)) {
    		try {
    			Log.jlog.info("Reading public templates from " + filereference);
    			sessionTemplateInSignService.privateImport(FileReferenceUtil.getInputstream(filereference));
    		} catch (IOException e) {
    			Log.jlog.warn("Error while reading " + filereference, e);
    		}
    	} else {
    		Log.jlog.debug("Skipped reading public templates.");
    	}
    }
    
    @Override
    public void propertiesRealoded() {
    	try {
    		importTemplates();
    	} catch (IOException e) {
    		Log.jlog.warn("Error while reading " + filereference, e);
    	}
    }
	

}

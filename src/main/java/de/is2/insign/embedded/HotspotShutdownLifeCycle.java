/*
 * Spring lifecycle bean that shuts the Wifi hotspot down when the application context stops. It
 * reports running once started. Either stop variant asks InSignHotspotService to run the remote
 * "stop" action, logs a failure code or exception, and then marks the bean stopped.
 */
package de.is2.insign.embedded;

import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONHotspotResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class HotspotShutdownLifeCycle implements SmartLifecycle {

	private volatile boolean isRunning = false;

	@Autowired
	InSignHotspotService hotspotService;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		stopit();
		// Spring's asynchronous shutdown only completes once this callback runs; it runs after the
		// hotspot call has returned or failed.
		r.run();
	}

	private void stopit() {
		Log.jlog.info("Closing Wifi Hotspot...");
		try {
			JSONHotspotResult ret = hotspotService.callHotspotAction("stop");
			if (ret.getError() != 0) {
				Log.jlog.error("Error while Shutting down Wifi Hotspot: " + ret.getError() + " " + ret.getMessage());
			}
		} catch (Exception e) {
			Log.jlog.error("Error while Shutting down Wifi Hotspot", e);
		}
		// Reached whether or not the stop call succeeded, so a failed shutdown still counts as
		// stopped and is not retried here.
		this.isRunning = false;
	}

	public void start() {
		this.isRunning = true;
	}

	public void stop() {
		stopit();
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public int getPhase() {
		// Spring stops higher phases first, so this bean asks for the hotspot stop before phase-0
		// beans stop, and it starts after them.
		return 1;
	}

}

package de.is2.properties.internal;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Creates {@link PropertiesWatcher}s for those of the given resources that exist on the file system.
 */
@Component
public class PropertiesWatcherFactory {

	/**
	 * @return a watcher to be run on its own thread, or null when none of the resources is an existing
	 *         file or directory (for example resources inside a packed archive)
	 */
	public PropertiesWatcher create(Resource[] resources, PropertiesWatcher.EventPublisher publisher) throws IOException {
		// Keeps resource order. A file named by two resources is watched for the last of them
		// only.
		Map<File, Resource> files = new LinkedHashMap<>();
		for (Resource resource : resources) {
			try {
				// getFile throws IOException when the resource has no file behind it. That
				// resource is skipped.
				File file = resource.getFile();
				if (file.exists()) {
					files.put(file, resource);
				}
			} catch (IOException e) {
				Log.jlog.debug("Not watching " + resource + ": not a file");
			}
		}
		// Null when nothing can be watched, so callers must check before starting a thread.
		return files.isEmpty() ? null : new PropertiesWatcher(files, publisher);
	}
}

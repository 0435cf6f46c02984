package de.is2.properties.internal;

import de.is2.sign.service.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;

/**
 * Watches files or directories on the file system and tells an {@link EventPublisher} when one of
 * them (or a file inside a watched directory) is created, changed or deleted. Runs until
 * {@link #stop()}; meant to be started on its own thread.
 */
public class PropertiesWatcher implements Runnable {

	/**
	 * Receives the changes found by a {@link PropertiesWatcher}.
	 */
	public interface EventPublisher {

		/**
		 * Called on the watcher thread, once per batch of events for a directory.
		 */
		void onResourceChanged(Resource resource);
	}

	private final WatchService watchService;
	private final EventPublisher publisher;
	/** watched directory -> (file name or null for the whole directory) -> resource */
	private final Map<Path, Map<Path, Resource>> watched = new HashMap<>();
	private volatile boolean running = true;

	/**
	 * @param files
	 *            existing files or directories to watch
	 */
	public PropertiesWatcher(Map<File, Resource> files, EventPublisher publisher) throws IOException {
		this.publisher = publisher;
		this.watchService = FileSystems.getDefault().newWatchService();
		for (Map.Entry<File, Resource> entry : files.entrySet()) {
			// Absolute paths keep the map keys equal to what key.watchable() returns for the
			// registered directory.
			Path path = entry.getKey().toPath().toAbsolutePath();
			// A file is watched through its parent directory. A directory is stored under the null
			// name, meaning any event inside it counts.
			Path dir = entry.getKey().isDirectory() ? path : path.getParent();
			Path name = entry.getKey().isDirectory() ? null : path.getFileName();
			// Each directory is registered once, even when several files in it are watched.
			if (!watched.containsKey(dir)) {
				dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_DELETE);
				watched.put(dir, new HashMap<Path, Resource>());
			}
			watched.get(dir).put(name, entry.getValue());
		}
	}

	@Override
	public void run() {
		try {
			while (running) {
				WatchKey key = watchService.take();
				// Null for a key that belongs to no known directory. Such a key is still reset
				// below.
				Map<Path, Resource> resources = watched.get((Path) key.watchable());
				List<WatchEvent<?>> events = key.pollEvents();
				if (resources != null) {
					Resource changed = null;
					for (WatchEvent<?> event : events) {
						// A whole-directory entry wins over single files. At most one resource is
						// published per key, even for several events.
						changed = resources.containsKey(null) ? resources.get(null) : resources.get(event.context());
						if (changed != null) {
							break;
						}
					}
					// running is checked again so no change is published after stop().
					if (changed != null && running) {
						Log.jlog.debug("Change detected: " + changed);
						publisher.onResourceChanged(changed);
					}
				}
				// Without reset the key delivers no further events for this directory.
				key.reset();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ClosedWatchServiceException e) {
			// stopped
		} finally {
			// Every exit closes the watch service, including a runtime error thrown by the
			// publisher.
			stop();
		}
	}

	/**
	 * Ends the watching; the thread running {@link #run()} returns.
	 */
	public void stop() {
		// Closing makes a take() blocked in run() throw ClosedWatchServiceException, which ends
		// the loop.
		running = false;
		try {
			watchService.close();
		} catch (IOException e) {
			Log.jlog.warn("Error closing file watcher", e);
		}
	}
}

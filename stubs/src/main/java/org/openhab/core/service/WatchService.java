/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.service;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's watch service: a registered folder and its subfolders are watched with the JDK's file watcher on a
 * thread of their own, and the listener is told of each created, modified or deleted path, as an absolute path.
 * Closing it ends all watching.
 */
public class WatchService implements AutoCloseable {

    /**
     * Has no OVERFLOW kind, unlike openHAB's WatchService.Kind, so watch drops overflow events
     * instead of passing them to the listener.
     */
    public enum Kind {
        CREATE,
        MODIFY,
        DELETE
    }

    public interface WatchEventListener {
        void processWatchEvent(Kind kind, Path path);
    }

    private final Logger logger = LoggerFactory.getLogger(WatchService.class);
    private final Map<WatchEventListener, java.nio.file.WatchService> watchers = new ConcurrentHashMap<>();

    public void registerListener(WatchEventListener listener, Path path) {
        Path root = path.toAbsolutePath();
        try {
            java.nio.file.WatchService watcher = root.getFileSystem().newWatchService();
            Map<WatchKey, Path> folders = new HashMap<>();
            register(watcher, folders, root, listener, false);
            watchers.put(listener, watcher);
            Thread thread = new Thread(() -> watch(watcher, folders, listener), "watch " + root);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            logger.warn("Cannot watch {}: {}", root, e.getMessage());
        }
    }

    public void unregisterListener(WatchEventListener listener) {
        java.nio.file.WatchService watcher = watchers.remove(listener);
        if (watcher != null) {
            try {
                watcher.close();
            } catch (IOException e) {
                logger.debug("Closing the watcher failed: {}", e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        watchers.keySet().forEach(this::unregisterListener);
    }

    private void watch(java.nio.file.WatchService watcher, Map<WatchKey, Path> folders, WatchEventListener listener) {
        try {
            while (true) {
                WatchKey key = watcher.take();
                Path folder = folders.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (folder == null || !(event.context() instanceof Path name)) {
                        continue; // an overflow
                    }
                    Path path = folder.resolve(name);
                    if (event.kind() == ENTRY_CREATE && Files.isDirectory(path)) {
                        try {
                            // a new folder is watched too, and the files already in it are reported
                            register(watcher, folders, path, listener, true);
                        } catch (IOException e) {
                            logger.warn("Cannot watch {}: {}", path, e.getMessage());
                        }
                    }
                    tell(listener, event.kind() == ENTRY_CREATE ? Kind.CREATE
                            : event.kind() == ENTRY_DELETE ? Kind.DELETE : Kind.MODIFY, path);
                }
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            // unregistered
        }
    }

    private void register(java.nio.file.WatchService watcher, Map<WatchKey, Path> folders, Path root,
            WatchEventListener listener, boolean reportFiles) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isDirectory(path)) {
                    folders.put(path.register(watcher, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE), path);
                } else if (reportFiles) {
                    tell(listener, Kind.CREATE, path);
                }
            }
        }
    }

    private void tell(WatchEventListener listener, Kind kind, Path path) {
        try {
            listener.processWatchEvent(kind, path);
        } catch (RuntimeException e) {
            logger.warn("Watch listener failed on {} {}", kind, path, e);
        }
    }
}

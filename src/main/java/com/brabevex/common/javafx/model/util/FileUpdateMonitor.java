/*
 * Runs callbacks when watched files change, using one WatchService. watch() registers the file's
 * parent directory and stores the callback under the absolute file path. run(), on its own thread,
 * blocks on the service, resolves each event's name against the signalled directory and runs the
 * callbacks stored for that path. The registering threads and the watch thread share the listener
 * map, hence the concurrent collections.
 */
package com.brabevex.common.javafx.model.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

/**
 * Watches files and calls back when one changes. {@link #run()} is the watch loop, started on its
 * own thread by whoever owns the monitor; {@link #shutdown()} ends it.
 */
@Slf4j
public class FileUpdateMonitor implements Runnable {

    private final WatchService watchService;
    /**
     * Keyed by absolute path; the lookup in run() matches because the registered directory is
     * absolute too. A list allows several callbacks for one file.
     */
    private final Map<Path, List<Runnable>> listeners = new ConcurrentHashMap<>();

    public FileUpdateMonitor() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Calls onChange (on the watch thread) whenever the file is created, changed or deleted. */
    public void watch(Path file, Runnable onChange) throws IOException {
        Path path = file.toAbsolutePath();
        // Only directories can be watched; registering the same directory again returns its
        // existing key, so two files in one folder work.
        path.getParent().register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        listeners.computeIfAbsent(path, _ -> new CopyOnWriteArrayList<>()).add(onChange);
    }

    @Override
    public void run() {
        try {
            while (true) {
                WatchKey key = watchService.take();
                Path dir = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW events carry no Path context and are skipped; events for unwatched
                    // files in the directory find the empty list.
                    if (event.context() instanceof Path name) {
                        listeners.getOrDefault(dir.resolve(name), List.of()).forEach(Runnable::run);
                    }
                }
                // Without reset the key is never queued again, so the directory would report no
                // further events.
                key.reset();
            }
        } catch (InterruptedException | ClosedWatchServiceException e) {
            log.debug("File monitor stopped");
        }
    }

    public void shutdown() {
        try {
            // Closing makes the blocked take() in run() throw ClosedWatchServiceException, which
            // ends the loop.
            watchService.close();
        } catch (IOException e) {
            log.warn("Could not close the file monitor", e);
        }
    }
}

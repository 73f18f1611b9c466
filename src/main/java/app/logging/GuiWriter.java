/*
 * Collects log entries from any thread into a locked pending list and drains that list on the
 * JavaFX thread into the log store. Each write schedules its own drain, so a drain may find the
 * list already emptied by an earlier one.
 */
package app.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.tinylog.core.LogEntry;
import org.tinylog.core.LogEntryValue;
import org.tinylog.writers.Writer;

/**
 * The tinylog writer named "gui": hands each entry to the {@link LogStore} of the event log on the
 * FX thread. Entries written before the toolkit runs wait until it does.
 */
public final class GuiWriter implements Writer {

    /**
     * Guarded by its own monitor: logging threads add to it and the FX thread empties it.
     */
    private final List<LogEntry> pending = new ArrayList<>();

    public GuiWriter(Map<String, String> properties) {
    }

    @Override
    public Collection<LogEntryValue> getRequiredLogEntryValues() {
        // Tells tinylog which values to fill in each entry it passes to write; other values may be
        // left empty.
        return EnumSet.of(LogEntryValue.DATE, LogEntryValue.THREAD, LogEntryValue.LEVEL, LogEntryValue.CLASS,
                LogEntryValue.METHOD, LogEntryValue.MESSAGE, LogEntryValue.EXCEPTION);
    }

    @Override
    public void write(LogEntry logEntry) {
        synchronized (pending) {
            pending.add(logEntry);
        }
        // Handed on from another thread: while the toolkit starts, runLater blocks until it runs, and
        // the toolkit logs from its own start. Before the toolkit exists runLater fails, and the
        // entry goes with the first one written once it runs.
        CompletableFuture.runAsync(() -> Platform.runLater(this::deliver));
    }

    private void deliver() {
        List<LogEntry> entries;
        synchronized (pending) {
            // Copying and clearing under the lock, then adding outside it, keeps logging threads
            // from waiting while the store updates.
            entries = new ArrayList<>(pending);
            pending.clear();
        }
        entries.forEach(LogStore.getInstance()::addEntry);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}

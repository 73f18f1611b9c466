/*
 * Holds one process-wide, observable list of tinylog entries. Writers append with addEntry and
 * clear empties the list, while readers get a read-only view that still reports later changes to
 * its listeners.
 */
package app.logging;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.tinylog.core.LogEntry;

public final class LogStore {
    private static final LogStore instance = new LogStore();
    private final ObservableList<LogEntry> entries = FXCollections.observableArrayList();

    private LogStore() {
    }
    
    public static LogStore getInstance() {
        return instance;
    }

    public final ObservableList<LogEntry> getEntries() {
        return FXCollections.unmodifiableObservableList(this.entries);
    }

    public final void addEntry(LogEntry lo) {
        this.entries.add(lo);
    }

    public final void clear() {
        this.entries.clear();
    }
}

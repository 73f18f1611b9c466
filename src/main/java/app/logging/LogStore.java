package app.logging;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.tinylog.core.LogEntry;

public final class LogStore {
    private static final LogStore instance = new LogStore();
    private final ObservableList<LogEntry> entries = FXCollections.observableArrayList();
    // one view for all callers: the view follows the list only through a weak listener, so a view
    // made per call could be collected while a caller still listens to it
    private final ObservableList<LogEntry> readOnlyEntries = FXCollections.unmodifiableObservableList(entries);

    private LogStore() {
    }
    
    public static LogStore getInstance() {
        return instance;
    }

    public final ObservableList<LogEntry> getEntries() {
        return this.readOnlyEntries;
    }

    public final void addEntry(LogEntry lo) {
        this.entries.add(lo);
    }

    public final void clear() {
        this.entries.clear();
    }
}

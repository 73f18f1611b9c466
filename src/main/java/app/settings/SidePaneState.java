/*
 * Tracks which side-pane items are selected and a count per item, in observable collections the
 * side pane can listen to.
 */
package app.settings;

import java.util.Map;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;

import com.brabevex.kafkio.gui.sidepane.SidePaneItem;

import lombok.Getter;

public final class SidePaneState
{
    @Getter
    private final ObservableSet<SidePaneItem> selected;

    @Getter
    private final ObservableMap<SidePaneItem, Integer> counts;

    public SidePaneState(Set<SidePaneItem> selected, Map<SidePaneItem, Integer> counts)
    {
        // observableSet and observableMap wrap their arguments rather than copy them, so the
        // caller's set and map remain the backing storage.
        this.selected = FXCollections.observableSet(selected);
        this.counts = FXCollections.observableMap(counts);
    }

    public final void setCounts(Map<SidePaneItem, Integer> counts)
    {
        this.counts.clear();
        // Clearing first drops keys missing from the new map, so listeners see the removals and
        // then the additions.
        this.counts.putAll(counts);
    }
}

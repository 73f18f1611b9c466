/*
 * Ties a TabSetBuilder's entries to its tab pane and builds tab content lazily. The constructor
 * adds the tabs and listens for selection changes. show() builds the selected tab's content or
 * reuses the cached node. reload() turns building on and empties the cache. Nothing is built until
 * reload() is first called.
 */
package app.tabs;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Tab;

/**
 * Fills the tabs of a tab pane on demand: a tab's content is built when the tab is shown and kept
 * under its qualified id until the next {@link #reload()}.
 */
public class TabSet {

    private final TabSetBuilder spec;
    private final Map<String, Node> contents = new HashMap<>();
    private boolean loaded;

    public TabSet(TabSetBuilder spec) {
        this.spec = spec;
        for (TabEntryBuilder entry : spec.getTabs()) {
            spec.getTabPane().getTabs().add(entry.getTab());
            if (entry.isSelectedByDefault()) {
                spec.getTabPane().getSelectionModel().select(entry.getTab());
            }
        }
        // The listener is added after the default selection, so that selection builds nothing; the
        // first reload() shows it instead.
        spec.getTabPane().getSelectionModel().selectedItemProperty().addListener((observable, oldTab, tab) -> show(tab));
    }

    /**
     * Drops the built contents and builds the selected tab's content again; the other tabs build
     * theirs when shown.
     */
    public void reload() {
        loaded = true;
        contents.clear();
        spec.getTabs().forEach(entry -> entry.getTab().setContent(null));
        show(spec.getTabPane().getSelectionModel().getSelectedItem());
    }

    /** The content kept under the qualified id, or null. */
    public Node getContent(String qualifiedId) {
        return contents.get(qualifiedId);
    }

    private void show(Tab tab) {
        if (!loaded || tab == null) {
            return;
        }
        for (TabEntryBuilder entry : spec.getTabs()) {
            if (entry.getTab() == tab) {
                String id = spec.getIdQualifier().apply(entry.getKey());
                // The content factory receives the qualified id and runs only when no node is
                // cached under that id yet, e.g. on the first show after a reload().
                tab.setContent(contents.computeIfAbsent(id, entry.getContent()));
            }
        }
    }
}

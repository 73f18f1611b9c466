/*
 * Builds boolean bindings over a tab pane's tab list that tell whether it holds clone tabs of a
 * cluster tab's cluster. They recompute when tabs are added or removed, not when a tab's cluster
 * context changes. A tab counts as a duplicate when its context is a clone and its parent has the
 * same id as the given tab's parent.
 */
package ct.menu;

import com.brabevex.kafkio.gui.ClusterTab;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Whether a tab pane holds duplicate (clone) tabs of a cluster tab's cluster.
 */
public final class TabBindings {

    private TabBindings() {
    }

    public static BooleanBinding duplicatedTabsEnabled(TabPane tabPane, ClusterTab tab) {
        return Bindings.createBooleanBinding(
            () -> tabPane.getTabs().stream().anyMatch(t -> isDuplicateOf(t, tab)), tabPane.getTabs());
    }

    public static BooleanBinding otherDuplicatedTabsEnabled(TabPane tabPane, ClusterTab tab) {
        // Leaves the given tab out by identity, so a clone tab alone in the pane gives false here
        // but true for duplicatedTabsEnabled.
        return Bindings.createBooleanBinding(
            () -> tabPane.getTabs().stream().anyMatch(t -> t != tab && isDuplicateOf(t, tab)), tabPane.getTabs());
    }

    private static boolean isDuplicateOf(Tab candidate, ClusterTab tab) {
        return candidate instanceof ClusterTab clusterTab
            && clusterTab.getClusterContext().isClone()
            && clusterTab.getClusterContext().getParent().hasSameId(tab.getClusterContext().getParent());
    }
}

/*
 * Builds a vertical split pane from the side pane list held by the cluster state manager. That
 * list is the single source of what is shown, and every change to it rebuilds the items and writes
 * the shown set back to the stored side pane state. Views are created lazily per item and kept in
 * a map, so hiding a pane and showing it again reuses its view.
 */
package com.brabevex.kafkio.gui.sidepane;

import com.brabevex.common.javafx.model.util.FileUpdateMonitor;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.KafkIoServices;

import app.settings.SidePaneState;

import java.util.EnumMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;

/**
 * The panes left of the cluster tabs, one above the other: the panes the state manager lists, in
 * the configured order. The set shown is kept in the side pane state, so it is restored at the next
 * start.
 */
public class SidePane extends SplitPane {

    private final ClusterStateManager state;
    private final SidePaneState paneState;
    private final SidePaneViewFactory viewFactory;
    private final Map<SidePaneItem, Node> views = new EnumMap<>(SidePaneItem.class);

    public SidePane(final KafkIoServices services, final FileUpdateMonitor fileMonitor) {
        setOrientation(Orientation.VERTICAL);
        this.state = services.getStateManager();
        this.paneState = services.getPreferencesService().getSidePaneState();
        this.viewFactory = new SidePaneViewFactory(services.getPreferencesService(), services, fileMonitor);

        // At start, the saved selection is copied into the state manager's list and sorted by
        // configured order. This happens before the listener is added, so the setup does not
        // trigger update by itself.
        state.getSidePanes().setAll(paneState.getSelected());
        state.getSidePanes().sort(new SidePaneSorting.ByConfiguredOrder(paneState));
        state.getSidePanes().addListener((InvalidationListener) observable -> update());
        update();
    }

    private void update() {
        getItems().setAll(state.getSidePanes().stream().map(item -> views.computeIfAbsent(item, this::createPane)).toList());
        // Panes that are no longer shown are dropped from the saved selection before the shown
        // ones are added.
        paneState.getSelected().retainAll(state.getSidePanes());
        paneState.getSelected().addAll(state.getSidePanes());
    }

    private Node createPane(final SidePaneItem item) {
        final TitledPane pane = new TitledPane(item.getTitle(), viewFactory.createView(item));
        pane.setGraphic(item.getIcon().getGraphicNode());
        pane.setCollapsible(false);
        pane.setMaxHeight(Double.MAX_VALUE);
        return pane;
    }

    public final ToggleSidePaneAction getToggleCommandFor(final SidePaneItem item) {
        return new ToggleSidePaneAction(this, state, item, paneState);
    }

    public final ObservableValue<Boolean> paneVisibleBinding(final SidePaneItem item) {
        // Recomputed on every change to the side pane list, so bound controls follow toggles made
        // from anywhere.
        return Bindings.createBooleanBinding(() -> state.getSidePanes().contains(item), state.getSidePanes());
    }
}

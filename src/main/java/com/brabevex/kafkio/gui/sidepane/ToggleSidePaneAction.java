/*
 * Toggles one side pane in or out of the open panes held by the cluster state manager.
 */
package com.brabevex.kafkio.gui.sidepane;

import com.brabevex.kafkio.gui.ClusterStateManager;

import app.settings.SidePaneState;

import ct.action.ActionBase;

public final class ToggleSidePaneAction extends ActionBase<ToggleSidePaneAction> {

    private final ClusterStateManager state;
    private final SidePaneItem          item;
    private final SidePaneState        order;

    public ToggleSidePaneAction(
            final SidePane            pane,
            final ClusterStateManager state,
            final SidePaneItem        item,
            final SidePaneState       order) {

        super(pane);

        this.state = state;
        this.item  = item;
        this.order = order;
    }

    @Override
    public final void execute() {

        // contains, add and remove follow the list's equals, so an item is never added twice.
        if (!state.getSidePanes().contains(item)) {

            state.getSidePanes().add(item);

            // Sorting after each add keeps the open panes in the configured order, not the order
            // the user opened them.
            state.getSidePanes().sort(new SidePaneSorting.ByConfiguredOrder(order));
        }
        else {
            state.getSidePanes().remove(item);
        }
    }
}

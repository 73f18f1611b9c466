/*
 * Holds comparators for side pane items. The one SidePane uses ranks items by the counts map of
 * the side pane state.
 */
package com.brabevex.kafkio.gui.sidepane;

import app.settings.SidePaneState;

import java.util.Comparator;

public final class SidePaneSorting {

    private SidePaneSorting() {
    }

    /**
     * Orders the panes by the position the side pane state gives each; a pane without one goes
     * last.
     */
    public static final class ByConfiguredOrder implements Comparator<SidePaneItem> {

        private final SidePaneState state;

        public ByConfiguredOrder(final SidePaneState state) {
            this.state = state;
        }

        @Override
        public int compare(final SidePaneItem a, final SidePaneItem b) {
            // Items missing from the map all share Integer.MAX_VALUE, so they keep their relative
            // order, because List.sort is stable.
            return Integer.compare(state.getCounts().getOrDefault(a, Integer.MAX_VALUE),
                                   state.getCounts().getOrDefault(b, Integer.MAX_VALUE));
        }
    }
}

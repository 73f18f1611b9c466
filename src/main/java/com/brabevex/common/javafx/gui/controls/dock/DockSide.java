/*
 * Lists the docking positions a DockToolbar supports, only the bottom here, each with the Ikonli
 * icon code its dock-back button shows.
 */
package com.brabevex.common.javafx.gui.controls.dock;

/**
 * Where the dockable pane sits when docked; names the icon of the button that docks it back.
 */
public enum DockSide {
    BOTTOM("mdi2d-dock-bottom");

    private final String iconLiteral;

    DockSide(String iconLiteral) {
        this.iconLiteral = iconLiteral;
    }

    public String getIconLiteral() {
        return iconLiteral;
    }
}

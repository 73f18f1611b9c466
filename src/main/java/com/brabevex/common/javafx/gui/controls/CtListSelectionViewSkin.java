/*
 * Skin for CtListSelectionView that adds only a public getListView, which returns the target list
 * view of the ControlsFX skin.
 */
package com.brabevex.common.javafx.gui.controls;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import javafx.scene.control.ListView;

public class CtListSelectionViewSkin<T> extends ListSelectionViewSkin<T> {

    public CtListSelectionViewSkin(CtListSelectionView<T> view) {
        super(view);
    }

    /** The list of chosen (target) items. */
    public ListView<T> getListView() {
        return getTargetListView();
    }
}

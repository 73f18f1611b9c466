/*
 * ListSelectionView that uses a CtListSelectionViewSkin as its default skin, so its skin can hand
 * out the target list view.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.scene.control.Skin;

import org.controlsfx.control.ListSelectionView;

/**
 * ListSelectionView whose skin gives access to its target list.
 */
public class CtListSelectionView<T> extends ListSelectionView<T> {

    @Override
    protected Skin<ListSelectionView<T>> createDefaultSkin() {
        return new CtListSelectionViewSkin<>(this);
    }
}

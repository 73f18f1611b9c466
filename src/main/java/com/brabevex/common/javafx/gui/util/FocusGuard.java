package com.brabevex.common.javafx.gui.util;

import javafx.scene.Parent;

/**
 * Background task bound to a node, which may be null; subclasses supply the model and say whether
 * they are still active.
 */
public abstract class FocusGuard<V> extends BackgroundTask<V> {

    private final Parent parent;

    public FocusGuard(Parent node) {
        this.parent = node;
    }
    
    public abstract FocusGuard<V> getModel();

    // true when there is no parent or the window showing it has the focus
    public final boolean isParentFocused() {
        return  parent == null
                ||  (parent.getScene() != null && parent.getScene().getWindow() != null
                        && parent.getScene().getWindow().isFocused());
    }
    
    public abstract boolean isActive();
}

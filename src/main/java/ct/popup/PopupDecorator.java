/*
 * Adds nothing to PopupHost; it only attaches the padding-editor click filter to a dialog stage's
 * root region.
 */
package ct.popup;

import javafx.scene.layout.Region;

/**
 * {@link PopupHost} on the root of a dialog stage.
 */
public final class PopupDecorator extends PopupHost {

    public PopupDecorator(Region root) {
        super(root);
    }
}

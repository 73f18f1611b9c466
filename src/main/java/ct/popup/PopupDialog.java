/*
 * Attaches PopupHost's padding-editor click filter to a DialogPane; adds no behaviour of its own.
 */
package ct.popup;

import javafx.scene.control.DialogPane;

/**
 * {@link PopupHost} on a dialog's pane.
 */
public final class PopupDialog extends PopupHost {

    public PopupDialog(DialogPane dialogPane) {
        super(dialogPane);
    }
}

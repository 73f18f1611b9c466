/*
 * Factory methods that give the demo pop-ups one spacing and padding.
 */
package app.popup;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The controls of the demo-mode pop-ups, in one size.
 */
public final class PopupControls {

    private PopupControls() {
    }

    public static VBox createVBox() {
        // Five pixels between children and eight around them, the same spacing that createHBox
        // uses.
        VBox box = new VBox(5);
        box.setPadding(new Insets(8));
        return box;
    }

    public static HBox createHBox(Node... children) {
        return new HBox(5, children);
    }

    public static TextField createTextField() {
        return new TextField();
    }
}

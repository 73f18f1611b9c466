/*
 * Builds title bars for stages drawn in the extended style, and loads window icons. create sets
 * the style, puts the named icon in the leading slot and binds the center slot to a content
 * property, marking each new center node as a drag area. wrap stacks that bar above the window
 * content, and setIcon adds an icon to an existing dialog's stage. Both paths find icons through
 * resource, as a PNG looked up beside IconCatalog.
 */
package com.brabevex.common.javafx.gui;

import com.brabevex.kafkio.gui.icon.IconCatalog;

import java.net.URL;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HeaderBar;
import javafx.scene.layout.HeaderDragType;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Client-area header bars (JavaFX {@link HeaderBar}, StageStyle.EXTENDED) and window icons. Icons
 * are named by their image file beside {@link IconCatalog}, e.g. "kafkioIcon16".
 */
public final class HeaderLayout {

    /** A header node carrying this property as "true" sets its own drag types. */
    public static final String SELF_SET_DRAG_TYPE = "HeaderBarUtil_SelfSetDragType";

    private HeaderLayout() {
    }

    /**
     * Gives the (not yet shown) stage the extended style and returns its header bar: the icon (none
     * for a name without an image), then the content node, which drags the window unless it sets
     * its own drag types.
     */
    public static HeaderBar create(Stage stage, String iconName, ObjectProperty<Node> content) {
        // This must happen before the stage is shown, because Stage.initStyle throws once the
        // stage is visible.
        stage.initStyle(StageStyle.EXTENDED);
        HeaderBar headerBar = new HeaderBar();
        URL iconUrl = resource(iconName);
        // A null URL (no image for the name) leaves the leading slot empty instead of failing.
        if (iconUrl != null) {
            ImageView icon = new ImageView(iconUrl.toExternalForm());
            HeaderBar.setMargin(icon, new Insets(0, 6, 0, 6));
            headerBar.setLeading(icon);
        }
        // The center follows the property, so putting a new node into content swaps the bar's
        // middle part.
        headerBar.centerProperty().bind(content);
        // subscribe runs once for the current node and again for each replacement. A node whose
        // properties map holds the string "true" under SELF_SET_DRAG_TYPE keeps whatever drag type
        // it set itself.
        content.subscribe(node -> {
            if (node != null && !"true".equals(node.getProperties().get(SELF_SET_DRAG_TYPE))) {
                HeaderBar.setDragType(node, HeaderDragType.DRAGGABLE_SUBTREE);
            }
        });
        return headerBar;
    }

    /** The header bar above the content, which takes the remaining height. */
    public static Region wrap(HeaderBar headerBar, Region content) {
        // Vgrow ALWAYS gives the content all the height that the bar does not take.
        VBox.setVgrow(content, Priority.ALWAYS);
        return new VBox(headerBar, content);
    }

    /**
     * Reaches the stage through the dialog pane's scene, so the pane must already sit in a scene
     * whose window is a Stage. The icon is added after any icons the stage already has.
     */
    public static void setIcon(Dialog<?> dialog, String iconName) {
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(resource(iconName).toExternalForm()));
    }

    private static URL resource(String iconName) {
        // The lookup is relative to IconCatalog's package: "kafkioIcon16" looks for
        // kafkioIcon16.png there, and a missing file gives null.
        return IconCatalog.class.getResource(iconName + ".png");
    }
}

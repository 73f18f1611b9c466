/*
 * Installs one mouse filter on the given parent. On Shortcut+Alt+right-click, it walks from the
 * clicked node up to the nearest Region and opens an InsetsChoicePopup bound to that region's
 * padding through reflection.
 */
package ct.popup;

import app.popup.InsetsChoicePopup;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

/**
 * Demo mode: Shortcut+Alt+right-click on a node inside the given view opens the padding editor of
 * the nearest region under the mouse.
 */
@Slf4j
public class PopupHost {

    public PopupHost(Parent parent) {
        // A filter runs during capture, before the clicked node's handlers, so the click is taken
        // over before controls react to it.
        parent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getButton() != MouseButton.SECONDARY || !event.isShortcutDown() || !event.isAltDown()) {
                return;
            }
            Node node = event.getPickResult().getIntersectedNode();
            // Text and shapes are not Regions, so the walk climbs until it meets one; reaching
            // null without one leaves the click alone.
            while (node != null && !(node instanceof Region)) {
                node = node.getParent();
            }
            if (node instanceof Region region) {
                event.consume();
                try {
                    // The popup gets the setPadding Method and the current insets, so it can apply
                    // edits to the region by invoking that method.
                    InsetsChoicePopup.builder()
                            .setNode(region)
                            .setMethod(Region.class.getMethod("setPadding", Insets.class))
                            .setInsetsObject(region.getPadding())
                            .setTitle("padding")
                            .build()
                            .show();
                } catch (NoSuchMethodException e) {
                    log.error("Region has no setPadding", e);
                }
            }
        });
    }
}

/*
 * Edits a node's style-class list and its inline style string. setProperty first removes any
 * declaration of the property and then appends the new one, so the style keeps at most one
 * declaration per property set this way.
 */
package ct.css;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.scene.Node;

/**
 * Style classes and inline CSS properties of a node.
 */
public final class CssClasses {

    private CssClasses() {
    }

    public static void addClass(Node node, String styleClass) {
        // The check keeps addClass from adding a class twice.
        if (!node.getStyleClass().contains(styleClass)) {
            node.getStyleClass().add(styleClass);
        }
    }

    public static void removeClass(Node node, String styleClass) {
        // removeAll drops every copy of the class, including any added directly without addClass.
        node.getStyleClass().removeAll(styleClass);
    }

    /** Sets one declaration of the node's inline style, replacing an earlier one of the same property. */
    public static void setProperty(Node node, String property, String value) {
        removeProperty(node, property);
        node.setStyle(node.getStyle() + property + ": " + value + ";");
    }

    public static void removeProperty(Node node, String property) {
        // Rebuilds the style from the declarations whose name differs, trimmed and ending in
        // semicolons. For example, removing -fx-a from "-fx-a: 1; -fx-b: 2" leaves "-fx-b: 2;".
        node.setStyle(Arrays.stream(node.getStyle().split(";"))
                .filter(d -> !d.isBlank() && !d.split(":", 2)[0].trim().equals(property))
                .map(d -> d.trim() + ";")
                .collect(Collectors.joining()));
    }
}

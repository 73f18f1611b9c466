/*
 * Edits the Insets of a JavaFX node in a popup. buildContent builds four labelled text fields
 * filled with top, right, bottom and left. apply parses the fields in that order into a new Insets
 * and passes it to the node through the reflective method. The fields list is filled by
 * buildContent, so apply only works after it has run.
 */
package app.popup;

import com.brabevex.common.util.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Builder;

public final class InsetsChoicePopup extends ChoicePopup {

    private final Node node;

    private final Insets insets;
    private final String title;
    private final Method method;

    /**
     * addInsetRow fills this in top, right, bottom, left order, and apply reads indexes 0 to 3 on
     * that basis. A second buildContent call appends four more fields, but apply still reads the
     * first four.
     */
    private final List<TextField> fields;

    /**
     * Lombok generates a builder whose methods carry a "set" prefix, for example setInsetsObject
     * and setMethod.
     */
    @Builder(setterPrefix = "set")
    public InsetsChoicePopup(Node node, Method method, Insets insetsObject, String title) {
        this.node = node;
        this.title = title;
        this.insets = insetsObject;
        this.method = method;
        this.fields = new ArrayList<>();
    }

    @Override
    public final Node buildContent() {
        VBox baseBox = PopupControls.createVBox();
        // A title of "padding" gives labels such as "Padding top:".
        addInsetRow(baseBox, TextUtils.capitalize(title) + " top:", insets.getTop());
        addInsetRow(baseBox, TextUtils.capitalize(title) + " right:", insets.getRight());
        addInsetRow(baseBox, TextUtils.capitalize(title) + " bottom:", insets.getBottom());
        addInsetRow(baseBox, TextUtils.capitalize(title) + " left:", insets.getLeft());

        return baseBox;
    }

    private void addInsetRow(VBox box, String text, double value) {
        Label label = new Label(text);
        TextField textField = PopupControls.createTextField();
        textField.setPrefWidth(60);
        // String.valueOf on a double shows 5 as "5.0", which Double.parseDouble in apply reads
        // back.
        textField.setText(String.valueOf(value));

        fields.add(textField);

        label.setPrefWidth(100);
        HBox tBox = PopupControls.createHBox(label, textField);
        tBox.setAlignment(Pos.BASELINE_LEFT);

        box.getChildren().add(tBox);
    }

    @Override
    public final Node getNode() {
        return node;
    }

    @Override
    public final Property<?> property() {
        return null;
    }

    @Override
    public final void apply() {
        // Double.parseDouble throws NumberFormatException on empty or non-numeric text before the
        // method is called. The constructor's order, top, right, bottom, left, matches the field
        // order.
        final Insets t = new Insets(
                Double.parseDouble(this.fields.get(0).getText()),
                Double.parseDouble(this.fields.get(1).getText()),
                Double.parseDouble(this.fields.get(2).getText()),
                Double.parseDouble(this.fields.get(3).getText()));

        try {
            // The method must accept a single Insets on the node's class. Access and invocation
            // failures are rethrown as RuntimeException.
            method.invoke(node, t);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public final String describe() {
        // A VBox with title "padding" gives "javafx.scene.layout.VBox: padding".
        return node.getClass().getTypeName() + ": " + title;
    }
}

/*
 * InfoFieldBase around a Button. Its onAction accessors forward to that button, so an onAction
 * given to this control, in code or in FXML, reaches the wrapped button.
 */
package com.brabevex.common.javafx.gui.controls;

import javafx.beans.NamedArg;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

public class InfoButton extends InfoFieldBase<Button> {

    public InfoButton() {
        super(new Button());
    }

    public InfoButton(@NamedArg("text") String text) {
        super(new Button(text));
    }

    public EventHandler<ActionEvent> getOnAction() {
        return field.getOnAction();
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        field.setOnAction(handler);
    }
}

/*
 * Password field with an icon on the right that reveals the password while held. Pressing empties
 * the field and moves the password into the prompt text; releasing the button or leaving the icon
 * restores text, caret and prompt.
 */
package com.brabevex.common.javafx.gui.controls;

import com.brabevex.common.javafx.gui.icon.IconType;

import javafx.scene.input.MouseEvent;

import org.controlsfx.control.textfield.CustomPasswordField;

public  class ViewablePasswordField extends CustomPasswordField  {

    /**
     * Text, caret and prompt saved while revealed, reset once restored.
     */
    private String savedText = "";
    private int savedCaret = 0;
    private String savedPrompt;
    private boolean revealed;

    public ViewablePasswordField() {
        initRevealButton();

    }


    private void initRevealButton() {
        setRight(IconType.PASSWORD_REVEALED.getGraphicNode() );

        getRight().addEventFilter(MouseEvent.MOUSE_PRESSED,
                (MouseEvent e) ->  onRevealPressed(e) );

        getRight().addEventFilter(MouseEvent.MOUSE_RELEASED,
                (MouseEvent e) ->  onRevealReleased(e) );

        getRight().addEventFilter(MouseEvent.MOUSE_EXITED,
                (MouseEvent e) ->  onRevealReleased(e) );
    }

    private void onRevealPressed(MouseEvent e) {
        String currentText = this.getText();
        // Acts only on a first press with non-empty text, so a repeat press cannot overwrite the
        // saved values with the emptied field.
        if (!revealed && currentText != null && !currentText.isEmpty()) {
            revealed = true;
            savedText = currentText;
            savedCaret = this.getCaretPosition();
            savedPrompt = this.getPromptText();
            this.clear();
            this.setPromptText(savedText);
        }
    }

    private void onRevealReleased(MouseEvent e) {
        // The revealed flag makes release or exit events without a prior reveal do nothing.
        if (revealed) {
            this.setText(savedText);
            this.positionCaret(savedCaret);
            this.setPromptText(savedPrompt);
            savedText = "";
            savedCaret = 0;
            savedPrompt = null;
            revealed = false;
        }
    }
}

/*
 * Base for the application's dialogs. Its constructor wires keyboard handling from the configured
 * key bindings, a minimum window size, top-left alignment for a decorated root, the application
 * icon, resizing and a pane id taken from the subclass name.
 */
package com.brabevex.kafkio.gui.util;

import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.icon.IconCatalog;

import ct.client.KafkaClient;
import app.keybinding.KeyBinding;

import impl.org.controlsfx.skin.DecorationPane;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

public class BaseDialog<T> extends Dialog<T> {

    protected BaseDialog() {

        getDialogPane().getScene().setOnKeyPressed(event -> {

            // The bindings are fetched again on each key press.
            final KafkaClient keys = LegacyServiceHolder.getSettingsCache();

            // CLOSE is checked before the default action, so a key matching both only closes the
            // dialog.
            if (keys.matches(KeyBinding.CLOSE, event)) {
                close();
            }
            else if (keys.matches(KeyBinding.DEFAULT_DIALOG_ACTION, event)) {
                // If the pane has no button of the default type, the lookup returns null and
                // nothing fires.
                findDefaultButton().ifPresent(Button::fire);
            }
            // Enter on a focused button fires that button
            if (event.getCode() == KeyCode.ENTER && (event.getTarget() instanceof Button)) {

                ((Button) event.getTarget()).fire();

                // Consuming the event keeps later handlers from acting on this Enter again.
                event.consume();
            }
        });
        setOnShown(event -> {

            // The 360 by 260 minimum is set again each time the dialog is shown.
            if (isShowing()) {
                final Stage window;

                (window = (Stage) getDialogPane().getScene().getWindow()).setMinHeight(260);
                           window.setMinWidth (360);
            }
        });
        // A decoration pane can replace the scene root, so its alignment is set whenever the root
        // changes.
        getDialogPane().getScene().rootProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {

            if (newValue instanceof DecorationPane) {
                ((DecorationPane) newValue).setAlignment(Pos.TOP_LEFT);
            }
        });
        addWindowIcon(IconCatalog.getApplicationIcon());

        setResizable(true);

        // Each subclass gets its own id from its kebab-cased simple name, which getId returns.
        getDialogPane().setId(TextUtils.toKebabCase(getClass().getSimpleName()));
    }

    private Optional<Button> findDefaultButton() {
        return Optional.ofNullable((Button) getDialogPane().lookupButton(getDefaultButtonType()));
    }

    private ButtonType getDefaultButtonType() {

        // Takes the first button type whose data marks it as default, or OK when none does.
        return getDialogPane().getButtonTypes()
                .stream()
                .filter(type -> type.getButtonData().isDefaultButton())
                .findFirst()
                .orElse(ButtonType.OK);
    }

    private void addWindowIcon(final Image image) {
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(image);
    }

    public String getId() {
        return getDialogPane().getId();
    }
}

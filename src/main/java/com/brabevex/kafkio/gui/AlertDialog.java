/*
 * Wraps a JavaFX Alert so each dialog gets the application icon, a chosen modality and a key that
 * closes it. Every constructor chains down to the one taking a type and a modal flag, which sets
 * up the stage. The title and icon overloads then add to that, and modal defaults to true where it
 * is not given.
 */
package com.brabevex.kafkio.gui;

import com.brabevex.kafkio.gui.icon.IconCatalog;

import app.keybinding.KeyBinding;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AlertDialog extends Alert {

  @SuppressWarnings("unused")
  public AlertDialog(final AlertType alertType, final String title, final Image iconImage, final boolean modal) {
    this(alertType, title, modal);
    // The given image is added after the application icon, so the stage carries both icons.
    addIcon(iconImage);
  }

  public AlertDialog(final AlertType alertType, final String title, final Image iconImage) {
    this(alertType, title, true);
    addIcon(iconImage);
  }


  public AlertDialog(final AlertType alertType, final String title, final boolean modal) {
    this(alertType, modal);
    this.setTitle(title);
  }

  @SuppressWarnings("unused")
  public AlertDialog(final AlertType alertType, final String title) {
    this(alertType);
    this.setTitle(title);
  }

  public AlertDialog(final AlertType alertType, final boolean modal) {
    super(alertType);
    addIcon(IconCatalog.getApplicationIcon());
    // getStage casts the dialog pane's window to a Stage; the icon, the close handler and the key
    // handler are all set on that one stage.
    final Stage stage = getStage();
    stage.setOnCloseRequest(e -> this.close());
    // initModality must run before the dialog is shown, since JavaFX rejects it on a showing
    // dialog, so it is set here in the constructor.
    if (modal) {
      initModality(Modality.APPLICATION_MODAL);
    } else {
      initModality(Modality.NONE);
    }
    // add keybinding to close dialog
    stage.getScene().setOnKeyPressed(e -> {
      // A key press that the settings cache matches to CLOSE closes the stage; any other key is
      // left alone.
      if (LegacyServiceHolder.getSettingsCache().matches(KeyBinding.CLOSE, e)) {
        stage.close();
      }
    });
  }

  public void setContent(final Node node) {
    this.getDialogPane().setContent(node);
  }

  public AlertDialog(final AlertType alertType) {
    this(alertType, true);
  }

  private void addIcon(final Image image) {
    final Stage stage = getStage();
    stage.getIcons().add(image);
  }

  private Stage getStage() {
    return (Stage) this.getDialogPane().getScene().getWindow();
  }

}

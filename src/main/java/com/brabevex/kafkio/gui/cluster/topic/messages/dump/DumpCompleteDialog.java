/*
 * Shows the result of a finished dump. The header gives the formatted record count and the topic
 * name, a read-only field holds the saved path, a link opens the containing folder, and an OK
 * button closes the dialog.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.dump;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import java.io.IOException;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Tells how many records of a topic a dump saved and where, with a link to the folder.
 */
public class DumpCompleteDialog extends BaseDialog<ButtonType> {

  public DumpCompleteDialog(long count, String topic, Path path, KafkIoServices services) {
    setTitle(Messages.translate("Dump Complete"));
    setHeaderText(Messages.translate("Saved %0 events of topic %1 to:", TextUtils.formatNumber(count), topic));
    // Read-only but still a text field, so the path can be selected and copied.
    TextField file = new TextField(path.toString());
    file.setEditable(false);
    Hyperlink open = new Hyperlink(Messages.translate("Open folder"));
    open.setOnAction(e -> {
      // Opens path.getParent(), the folder holding the file. An IOException is shown in an
      // exception dialog over the link's window instead of escaping the handler.
      try {
        services.getProfileContext().openFolder(path.getParent());
      } catch (IOException ex) {
        services.getDialogService().showException(ButtonFactory.getWindow(open),
            Messages.translate("Open folder"), ex);
      }
    });
    getDialogPane().setContent(new VBox(5, file, open));
    getDialogPane().getButtonTypes().add(ButtonType.OK);
  }
}

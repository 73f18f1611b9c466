/*
 * Builds the delete dialog's radio choices, tags each with the mode it stands for, and turns the
 * pressed button into a DeleteSchemaMode. The third choice and the version in the result depend on
 * whether a version string was given.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.delete;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Asks what to delete of a subject: all of it, its latest version or the given version (offered
 * only when one is given), and whether permanently (hard delete).
 */
public class SchemaDeleteDialogView extends BaseDialog<DeleteSchemaMode> {

    /**
     * version may be null; when it is not, it must be a decimal integer string, since the result
     * converter parses it.
     */
    public SchemaDeleteDialogView(KafkIoServices services, ClusterContext clusterContext, String subject, String version) {
        setTitle(Messages.get("Delete Schema"));
        setHeaderText(Messages.get("Delete from subject '%0':", subject));

        ToggleGroup modes = new ToggleGroup();
        RadioButton all = new RadioButton(Messages.get("The subject with all its versions"));
        RadioButton latest = new RadioButton(Messages.get("The latest version"));
        RadioButton one = new RadioButton(Messages.get("Version %0", version));
        // The user data on each radio button is read back by the result converter, so each button
        // must carry its matching Mode.
        all.setUserData(DeleteSchemaMode.Mode.ALL);
        latest.setUserData(DeleteSchemaMode.Mode.LATEST);
        one.setUserData(DeleteSchemaMode.Mode.VERSION);
        all.setToggleGroup(modes);
        latest.setToggleGroup(modes);
        one.setToggleGroup(modes);
        // Hiding the button alone would leave a gap in the layout; setting managed to false
        // removes its space as well.
        one.setVisible(version != null);
        one.setManaged(version != null);
        // Exactly one choice always starts selected: the given version if there is one, otherwise
        // all.
        modes.selectToggle(version != null ? one : all);

        CheckBox permanent = new CheckBox(Messages.get("Delete permanently (hard delete)"));

        getDialogPane().setContent(new VBox(8, all, latest, one, permanent));
        ButtonType delete = new ButtonType(Messages.get("Delete"), ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(delete, ButtonType.CANCEL);

        // Only the custom Delete button yields DELETE; Cancel and closing the window yield CANCEL
        // with a null mode and version. Integer.valueOf throws NumberFormatException on text such
        // as "abc"; "3" gives 3. The version is passed whenever one was given, even if All or
        // Latest was chosen.
        setResultConverter(button -> button == delete
                ? new DeleteSchemaMode(DeleteSchemaMode.Choice.DELETE, (DeleteSchemaMode.Mode) modes.getSelectedToggle().getUserData(),
                        permanent.isSelected(), version == null ? null : Integer.valueOf(version))
                : new DeleteSchemaMode(DeleteSchemaMode.Choice.CANCEL, null, false, null));
    }
}

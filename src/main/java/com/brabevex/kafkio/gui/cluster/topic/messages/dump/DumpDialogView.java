/*
 * Builds the dump settings dialog on top of a DumpViewModel. Every control binds two ways to a
 * model property, so the model already holds the user's choices when OK is pressed. The dialog
 * adds a rule that the file path must not be blank and keeps OK disabled until the model's
 * validation passes. Browse hands the file choice to the model.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.dump;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.util.BaseDialog;

import de.saxsys.mvvmfx.utils.validation.FunctionBasedValidator;
import de.saxsys.mvvmfx.utils.validation.ValidationMessage;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * The dump dialog: target file, separator, line options and the columns to write.
 */
public class DumpDialogView extends BaseDialog<ButtonType> {

  public DumpDialogView(DumpViewModel model) {
    setTitle(Messages.translate("Dump Topic To File"));
    TextField path = new TextField();
    path.setId("dumpPathField");
    path.setPrefColumnCount(40);
    path.textProperty().bindBidirectional(model.getPathProperty());
    Button browse = new Button(Messages.translate("Browse..."));
    // The model picks the location, and the path field follows through its two-way binding to the
    // path property.
    browse.setOnAction(e -> model.chooseSaveLocation());
    // Keeps the button from shrinking below its text width when the grid is narrow.
    browse.setMinWidth(Region.USE_PREF_SIZE);
    TextField separator = new TextField();
    separator.setPrefColumnCount(4);
    // The separator is taken as typed, with no validation.
    separator.textProperty().bindBidirectional(model.getSeparatorProperty());

    FlowPane options = new FlowPane(10, 5,
        check("Header line", model.getHeaderLineProperty()),
        check("Remove line breaks", model.getEscapeProperty()));
    FlowPane columns = new FlowPane(10, 5,
        check("Timestamp type", model.getTimestampTypeProperty()),
        check("Timestamp (ms)", model.getTimestampMillisProperty()),
        check("Timestamp (ISO)", model.getIsoTimestampProperty()),
        check("Offset", model.getOffsetProperty()),
        check("Partition", model.getPartitionProperty()),
        check("Key schema ID", model.getKeySchemaIdProperty()),
        check("Key", model.getKeyProperty()),
        check("Value schema ID", model.getValueSchemaIdProperty()),
        check("Value", model.getValueProperty()),
        check("Headers", model.getHeadersProperty()));
    // Wraps the ten column check boxes at about 500 pixels instead of one long row.
    columns.setPrefWrapLength(500);

    GridPane grid = new GridPane(8, 8);
    grid.addRow(0, new Label(Messages.translate("File")), path, browse);
    grid.addRow(1, new Label(Messages.translate("Separator")), separator);
    grid.addRow(2, new Label(Messages.translate("Options")), options);
    grid.addRow(3, new Label(Messages.translate("Columns")), columns);
    // Row 0 uses three columns, so the column check boxes span both the path and browse columns.
    GridPane.setColumnSpan(columns, 2);
    ColumnConstraints labels = new ColumnConstraints();
    // The label column never shrinks below its preferred width, so the labels stay readable.
    labels.setMinWidth(Region.USE_PREF_SIZE);
    grid.getColumnConstraints().add(labels);
    getDialogPane().setContent(grid);

    // A null or blank path is an error; for example, a path of "  " fails. This validator is added
    // to whatever the model already checks.
    model.addValidators(List.of(new FunctionBasedValidator<>(model.getPathProperty(),
        p -> p != null && !p.isBlank(), ValidationMessage.error(Messages.translate("A file is required")))));
    getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    // OK follows the model's whole validation status, so it is enabled only once every validator
    // passes.
    getDialogPane().lookupButton(ButtonType.OK).disableProperty()
        .bind(model.validationStatus().validProperty().not());
  }

  private static CheckBox check(String text, BooleanProperty property) {
    CheckBox box = new CheckBox(Messages.translate(text));
    // Two-way, so the box starts from the model's value and writes changes back to it.
    box.selectedProperty().bindBidirectional(property);
    return box;
  }
}

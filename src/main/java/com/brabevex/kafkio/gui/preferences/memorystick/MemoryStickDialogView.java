/*
 * Builds the confirmation dialog for switching memory stick mode. The constructor loads the FXML,
 * which triggers initialize; initialize creates the MemoryStickViewModel, binds the labels to it
 * and adds a FileRowView for each file needing an overwrite decision. Clicking a row flips its
 * checkbox, writes the choice into that FileCopyOrReplace and adjusts the selected counter. On
 * close, the result converter wraps the view model's full file list, including those flags, in a
 * MemoryStickResult.
 */
package com.brabevex.kafkio.gui.preferences.memorystick;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class MemoryStickDialogView extends BaseDialog<MemoryStickResult> {

    @FXML
    private ButtonType continueButton;

    @Getter private MemoryStickViewModel viewModel;

    @FXML
    private TextField appDataLocalTxtField;

    @FXML
    private VBox existingFilesContainer;

    @FXML
    private Label existingFilesDetectedLbl;

    @FXML
    private VBox filesToOverwriteVbox;

    @FXML
    private Label decisionLbl;

    @FXML
    private Label configFilesLocatedLbl;

    @FXML
    private HBox locationHbox;

    @FXML
    private Label overwritesSelectedCountLbl;

    @FXML
    private Label titleLbl;

    /**
     * Shared with the caller rather than copied, and read when the view model is built to pick the
     * copy direction.
     */
    private final BooleanProperty memoryStickEnabled;

    @Inject
    private KafkIoServices services;

    /**
     * Counts the rows the user has ticked; shown in overwritesSelectedCountLbl.
     */
    private final IntegerProperty selectedCount = new SimpleIntegerProperty(0);

    final List<FileRowView> fileRows = new ArrayList<>();

    public MemoryStickDialogView(BooleanProperty memoryStickEnabled) {
        super();

        this.setTitle(Messages.translate("Memory Stick (portable) Mode"));

        // we make this object a reference vs. a "new" so that callers can avail themselves to any updates
        this.memoryStickEnabled = memoryStickEnabled;

        // memoryStickEnabled must be assigned before this call, since loading runs initialize,
        // which passes it to the view model.
        ViewLoader.view(this)
                .load()
                .setAsDialogPane(this);

        this.setResultConverter(dialogButton -> {
            ButtonType button = (ButtonType)dialogButton;
            // A null button and the continue button both produce a result; any other button makes
            // the dialog return null.
            if (button == null || button == continueButton) {
                return new MemoryStickResult(viewModel.getFiles());
            }
            return null;
        });

    }

    @SuppressWarnings({"CodeBlock2Expr", "HardCodedStringLiteral"})
    @FXML
    private void initialize() {
        viewModel = new MemoryStickViewModel(this.memoryStickEnabled, this.services);

        decisionLbl.textProperty().bindBidirectional(viewModel.descriptionProperty());
        titleLbl.textProperty().bind(viewModel.titleProperty());
        configFilesLocatedLbl.textProperty().bind(viewModel.detailProperty());
        appDataLocalTxtField.textProperty().bind(viewModel.locationProperty());



        // Rows are built once, from the files needing a decision at this moment; later changes to
        // that list add no rows.
        viewModel.getFilesToReplace().forEach(file -> {
            FileRowView view = new FileRowView(file);
            fileRows.add(view);

            // Toggles the checkbox, mirrors it onto the file's overwrite flag and moves the
            // counter by one, so the count follows the clicks starting from zero.
            view.setOnMouseClicked(mouseEvent -> {
                boolean originalState = view.getCheckbox().isSelected();
                boolean newState = !originalState;
                view.getCheckbox().setSelected(newState);

                MemoryStickViewModel.setReplaceFlag(file, newState);

                if(newState){
                    selectedCount.set(selectedCount.get()+1);
                } else {
                    selectedCount.set(selectedCount.get()-1);
                }

            });

            filesToOverwriteVbox.getChildren().add(view);
        });


        // if there were files to overwrite, show them - otherwise hide them
        existingFilesContainer.managedProperty().bind(Bindings.isNotEmpty(viewModel.getFilesToReplace()));
        // Managed is bound together with visible so the hidden container also gives up its layout
        // space.
        existingFilesContainer.visibleProperty().bind(Bindings.isNotEmpty(viewModel.getFilesToReplace()));

        overwritesSelectedCountLbl.managedProperty().bind(Bindings.isNotEmpty(viewModel.getFilesToReplace()));
        overwritesSelectedCountLbl.visibleProperty().bind(Bindings.isNotEmpty(viewModel.getFilesToReplace()));

        // Reads, for example, "Selected for overwrite: 2" once two rows are ticked.
        overwritesSelectedCountLbl.textProperty().bind(
                Bindings.concat(Messages.translate("Selected for overwrite:"))
                        .concat(" ")
                        .concat(selectedCount)
        );

        this.setResizable(false);

    }

    public void openConfigFileFolder() {
        this.viewModel.openConfigFolder();
    }

}

/*
 * A dialog around a ListView of entries from ErrorConsoleModel. The constructor loads the FXML as
 * the dialog pane, which runs initialize, then sets the title and makes the window non-modal.
 * initialize builds the model from the injected services and appInfo, shows the model's entry
 * list, allows multiple selection and makes a double click copy one entry. The copy and report
 * handlers pass the current selection, or the report button, to the model.
 */
package com.brabevex.kafkio.gui.errorconsole;

import com.airhacks.afterburner.views.ViewLoader;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.BaseDialog;

import ct.app.AppInfo;

import jakarta.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.stage.Modality;

/**
 * Help > View Event Log: the log entries of this run, newest last; they can be copied or reported.
 * The window does not block the main window.
 */
public final class ErrorConsoleDialogView extends BaseDialog<Void> {

	@Inject
	private KafkIoServices services;

	private final AppInfo appInfo;
	private ErrorConsoleModel model;

	@FXML
	private ListView<ErrorLogEntry> entryList;
	@FXML
	private Button reportBtn;

	public ErrorConsoleDialogView(AppInfo appInfo) {
		this.appInfo = appInfo;
		// appInfo must be assigned before this load, because initialize reads it while the FXML
		// loads.
		ViewLoader.view(this).load().setAsDialogPane(this);
		setTitle(Messages.get("Event Log"));
		// Set after loading but before any showing, which is the only time initModality is
		// allowed.
		initModality(Modality.NONE);
	}

	@FXML
	private void initialize() {
		model = new ErrorConsoleModel(services, appInfo);
		// The list shows the model's own list, so entries the model adds appear without further
		// calls.
		entryList.setItems(model.entriesProperty());
		entryList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		entryList.setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(ErrorLogEntry entry, boolean empty) {
				super.updateItem(entry, empty);
				// Cells are reused, so an empty cell must clear its text or it keeps showing an
				// old entry.
				setText(empty || entry == null ? null : entry.getText());
			}
		});
		entryList.setOnMouseClicked(e -> {
			// A double click with nothing selected, e.g. on the blank space below the entries,
			// does nothing.
			if (e.getClickCount() == 2 && entryList.getSelectionModel().getSelectedItem() != null) {
				model.copyEntryToClipboard(entryList.getSelectionModel().getSelectedItem());
			}
		});
	}

	@FXML
	private void copyAll() {
		model.copyAllToClipboard();
	}

	@FXML
	private void copySelected() {
		// Passes every selected entry, since the list allows multiple selection.
		model.copyToClipboard(entryList.getSelectionModel().getSelectedItems());
	}

	@FXML
	private void report() {
		model.reportIssue(reportBtn);
	}
}

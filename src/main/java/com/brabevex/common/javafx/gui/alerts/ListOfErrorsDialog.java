/*
 * Error alert whose content stacks, with 10 px spacing, a wrapping message label, a header label
 * and a list view of the hint strings. The modal flag chooses application-modal or non-modal, and
 * the alert can be resized.
 */
package com.brabevex.common.javafx.gui.alerts;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Error alert with a message followed by a titled list of hints (e.g. a registry's reasons).
 */
public class ListOfErrorsDialog extends Alert {

    public ListOfErrorsDialog(String title, String header, String content, String hintsHeader, List<String> hints, boolean modal) {
        super(AlertType.ERROR);
        setTitle(title);
        setHeaderText(header);
        initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        setResizable(true);

        Label contentLabel = new Label(content);
        contentLabel.setWrapText(true);
        ListView<String> hintList = new ListView<>(FXCollections.observableArrayList(hints));
        // The fixed preferred height makes a long hint list scroll instead of stretching the
        // alert.
        hintList.setPrefHeight(160);
        getDialogPane().setContent(new VBox(10, contentLabel, new Label(hintsHeader), hintList));
    }
}

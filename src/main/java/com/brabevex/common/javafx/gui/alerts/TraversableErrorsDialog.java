/*
 * Error alert that pages through a list of throwables. selectedExceptionIndex is the shared state:
 * the Previous and Next buttons change it by one and are disabled at the ends, and a subscription
 * rewrites the expandable text area with the selected throwable's stack trace whenever the index
 * changes. The property is public, so callers can also select an error directly.
 */
package com.brabevex.common.javafx.gui.alerts;

import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Error alert over several errors: the given content, previous/next buttons to step through the
 * errors, and the selected error's stack trace as expandable details.
 */
public class TraversableErrorsDialog extends Alert {

    /**
     * Index into errors; it starts at the first error.
     */
    private final IntegerProperty selectedExceptionIndex = new SimpleIntegerProperty(0);

    public TraversableErrorsDialog(String title, String header, Node content, List<? extends Throwable> errors, boolean modal) {
        super(AlertType.ERROR);
        setTitle(title);
        setHeaderText(header);
        initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
        setResizable(true);

        Button previous = new Button(Messages.translate("Previous"));
        // With 3 errors, Previous is disabled at index 0 and Next at index 2; between those, both
        // buttons work.
        previous.disableProperty().bind(selectedExceptionIndex.lessThanOrEqualTo(0));
        previous.setOnAction(e -> selectedExceptionIndex.set(selectedExceptionIndex.get() - 1));
        Button next = new Button(Messages.translate("Next"));
        // The upper bound is fixed at errors.size() - 1 when the dialog is built. Values set
        // through the public property must stay within 0..size-1, since the subscription passes
        // them to errors.get.
        next.disableProperty().bind(selectedExceptionIndex.greaterThanOrEqualTo(errors.size() - 1));
        next.setOnAction(e -> selectedExceptionIndex.set(selectedExceptionIndex.get() + 1));

        TextArea stackTrace = new TextArea();
        stackTrace.setEditable(false);
        // subscribe fires at once with 0, so the first error's trace is already shown before any
        // click.
        selectedExceptionIndex.subscribe(index ->
                stackTrace.setText(ExceptionUtils.getStackTrace(errors.get(index.intValue()))));

        getDialogPane().setContent(new VBox(10, content, new HBox(6, previous, next)));
        // The stack trace appears only when the user expands the alert's details.
        getDialogPane().setExpandableContent(stackTrace);
    }

    public IntegerProperty selectedExceptionIndexProperty() {
        return selectedExceptionIndex;
    }
}

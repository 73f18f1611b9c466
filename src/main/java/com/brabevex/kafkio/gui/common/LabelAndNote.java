/*
 * A VBox stacking a label over a small muted note; the text and note accessors read and write
 * those two labels directly.
 */
package com.brabevex.kafkio.gui.common;

import atlantafx.base.theme.Styles;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A form label with a small muted note below it (hidden while empty).
 */
public class LabelAndNote extends VBox {

	private final Label label = new Label();
	private final Label note = new Label();

	public LabelAndNote() {
		note.getStyleClass().addAll(Styles.TEXT_SMALL, Styles.TEXT_MUTED);
		// Visible only while the note text is non-empty, and managed only while visible, so an
		// empty note takes no space in the layout.
		note.visibleProperty().bind(note.textProperty().isNotEmpty());
		note.managedProperty().bind(note.visibleProperty());
		getChildren().addAll(label, note);
	}

	public LabelAndNote(String text, String note) {
		// Runs the no-argument constructor first, so the styling and bindings exist before the
		// texts are set.
		this();
		setText(text);
		setNote(note);
	}

	public String getText() {
		return label.getText();
	}

	public void setText(String text) {
		label.setText(text);
	}

	public String getNote() {
		return note.getText();
	}

	public void setNote(String text) {
		note.setText(text);
	}
}

/*
 * Shows a JsonErrorInfo on an info label. A valid result gets an info style, the text "success"
 * and no pop-over. An error gets an error style, a "failed @ line N" text and a pop-over listing
 * line, column and message.
 */
package com.brabevex.kafkio.gui.common;

import app.json.error.JsonErrorInfo;
import com.brabevex.common.javafx.gui.controls.InfoFieldBase;
import com.brabevex.common.javafx.gui.controls.InfoLabel;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class JsonValidationView {

	/**
	 * The label must be an InfoFieldBase, since both branches cast it. A null info means the JSON
	 * was valid.
	 */
	public static void showValidationResult(JsonErrorInfo info, InfoLabel label) {

		var field = ((InfoFieldBase) label).getField();
		ObservableList<String> styleClass = field.getStyleClass();

		if (info == null) {
			// Both classes are removed before one is added, because the style class list allows
			// duplicates and repeated validations must not pile up styles.
			styleClass.remove("error-message");
			styleClass.remove("info-message");
			styleClass.add("info-message");

			((InfoFieldBase) label).setContentForInfoPopOver(null);

			label.setText("success");
		} else {
			styleClass.remove("info-message");
			styleClass.remove("error-message");
			styleClass.add("error-message");

			Label line = new Label("Line: " + info.getLineNumber());
			Label column = new Label("Column: " + info.getColumnNumber());
			Label message = new Label("Message: " + info.getMessage());
			Label header = new Label("JSON parse error.");
			header.setPadding(new Insets(0, 0, 5, 0));

			VBox infoBox = new VBox(4);
			infoBox.getChildren().addAll(header, line, column, message);

			((InfoFieldBase) label).setContentForInfoPopOver(infoBox);

			label.setText("failed @ line " + info.getLineNumber());
		}
	}

}

/*
 * A SplitMenuButton whose text follows the given streaming property and whose single menu item
 * toggles a sound flag. The caller supplies the button's action and reads the flag through
 * getSoundsProperty.
 */
package com.brabevex.kafkio.gui.common;

import com.brabevex.common.javafx.logic.l10n.Messages;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.SplitMenuButton;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shows whether results are streaming; pressing it stops the stream (the caller's action). Its
 * menu switches a sound per received message on or off.
 */
public class StreamingButton extends SplitMenuButton {

	private final BooleanProperty soundsProperty = new SimpleBooleanProperty(this, "sounds");

	public StreamingButton(BooleanProperty streaming) {
		// Bound rather than set: the text switches between the two translated labels whenever
		// streaming changes, and calling setText while it is bound would throw.
		textProperty().bind(Bindings.when(streaming)
				.then(Messages.translate("Streaming... (stop)"))
				.otherwise(Messages.translate("Stopped")));
		setGraphic(new FontIcon("mdi2s-stop-circle-outline"));
		CheckMenuItem sounds = new CheckMenuItem(Messages.translate("Sound per message"));
		// Two-way binding, so checking the item sets the property and setting the property from
		// code updates the check mark.
		sounds.selectedProperty().bindBidirectional(soundsProperty);
		getItems().add(sounds);
	}

	public BooleanProperty getSoundsProperty() {
		return soundsProperty;
	}
}

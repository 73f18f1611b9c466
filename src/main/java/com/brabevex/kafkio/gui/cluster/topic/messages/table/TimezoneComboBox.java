/*
 * A ComboBox whose items are Options, each wrapping a SupportedTimezone or, for null, standing for
 * a separator; the cell factory draws separators as a disabled Separator node and zones as their
 * text. addDefaultSupportedTimezones appends the default list and puts a separator first only when
 * entries already exist, so callers add their own zones before calling it.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Separator;

import lombok.Value;

/**
 * Picks the time zone of the message times; a separator entry parts added zones from the defaults.
 */
public final class TimezoneComboBox extends ComboBox<TimezoneComboBox.Option> {

	public TimezoneComboBox() {
		setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(Option item, boolean empty) {
				super.updateItem(item, empty);
				// Tested only for non-empty cells, because an empty cell may carry a null item.
				boolean separator = !empty && item.isSeparator();
				setText(empty || separator ? null : item.getTimezone().toString());
				setGraphic(separator ? new Separator() : null);
				// A disabled cell cannot be picked, so the separator is never chosen from the
				// list.
				setDisable(separator);
			}
		});
	}

	public void addSupportedTimezone(SupportedTimezone timezone) {
		getItems().add(new Option(timezone));
	}

	public void addDefaultSupportedTimezones() {
		// On an empty list no separator is added, so the defaults start the list without a leading
		// divider.
		if (!getItems().isEmpty()) {
			getItems().add(new Option(null));
		}
		SupportedTimezone.DEFAULTS.forEach(this::addSupportedTimezone);
	}

	/** An entry of the list: a time zone, or a separator when the zone is null. */
	@Value
	public static class Option {
		SupportedTimezone timezone;

		public boolean isSeparator() {
			return timezone == null;
		}

		@Override
		public String toString() {
			// An empty string for a separator, so anything showing the option through toString
			// shows nothing for it.
			return isSeparator() ? "" : timezone.toString();
		}
	}
}

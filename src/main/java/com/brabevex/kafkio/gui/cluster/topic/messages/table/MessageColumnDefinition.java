/*
 * Wraps a single column Type of the messages table; Lombok generates getType().
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * The column of the messages table that a MessageTableColumn shows.
 */
@Getter
public final class MessageColumnDefinition {

	private final Type type;

	public MessageColumnDefinition(Type type) {
		this.type = type;
	}

	/**
	 * Declaration order is the column order; the value column comes last and takes the spare width.
	 */
	public enum Type implements DisplayableEnum {
		/**
		 * Labels are translated once, when the enum is first loaded, so they keep the language
		 * active at that time.
		 */
		PARTITION(Messages.translate("Partition")),
		OFFSET(Messages.translate("Offset")),
		TIME_DATE(Messages.translate("Time/Date")),
		KEY(Messages.translate("Key")),
		SIZE(Messages.translate("Size")),
		VALUE(Messages.translate("Value"));

		private final String displayName;

		Type(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}
	}
}

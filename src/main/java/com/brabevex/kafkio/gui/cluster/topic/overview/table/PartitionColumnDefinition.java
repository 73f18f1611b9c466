/*
 * Holds one Type value that identifies a partition table column; Type carries each column's
 * localized header text.
 */
package com.brabevex.kafkio.gui.cluster.topic.overview.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the partition table; TopicPartitionTable makes one per Type, in declaration order.
 */
@Getter
public class PartitionColumnDefinition {

	private final Type type;

	public PartitionColumnDefinition(Type type) {
		this.type = type;
	}

	/**
	 * Declaration order is column order, so moving a constant moves its column in the table.
	 */
	public enum Type implements DisplayableEnum {
		/**
		 * Each display name is resolved through Messages once, when the enum class initializes,
		 * and kept in displayName.
		 */
		PARTITION_ID(Messages.get("Partition")),
		LEADER_ID(Messages.get("Leader")),
		MESSAGE_COUNT(Messages.get("Messages")),
		NEXT_OFFSET(Messages.get("Next Offset")),
		FIRST_OFFSET(Messages.get("First Offset")),
		REPLICAS(Messages.get("Replicas"));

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

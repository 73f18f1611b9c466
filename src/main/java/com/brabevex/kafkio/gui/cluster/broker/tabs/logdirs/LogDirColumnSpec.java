/*
 * Names the log dirs table columns as enum constants whose labels Messages.get resolves once, when
 * the enum class loads; a LogDirColumnSpec wraps a single constant.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the log dirs table; LogDirsTable makes one per Type, in declaration order.
 */
@Getter
public class LogDirColumnSpec {

	private final Type type;

	public LogDirColumnSpec(Type type) {
		this.type = type;
	}

	/**
	 * Declaration order is the on-screen order, so moving a constant moves its column.
	 */
	public enum Type implements DisplayableEnum {
		NAME(Messages.get("Directory")),
		ERROR(Messages.get("Error")),
		TOPICS(Messages.get("Topics")),
		PARTITIONS(Messages.get("Partitions"));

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

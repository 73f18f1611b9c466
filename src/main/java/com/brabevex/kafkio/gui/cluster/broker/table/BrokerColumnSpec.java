/*
 * Describes the brokers table columns as enum constants, each carrying a label that Messages.get
 * resolves once, when the enum class first loads; a BrokerColumnSpec only wraps one constant.
 */
package com.brabevex.kafkio.gui.cluster.broker.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the brokers table; BrokersTable makes one per Type, in declaration order.
 */
@Getter
public class BrokerColumnSpec {

	private final Type type;

	public BrokerColumnSpec(Type type) {
		this.type = type;
	}

	/**
	 * Order matters here: the column order on screen follows the order of these constants, so
	 * inserting one shifts every column after it.
	 */
	public enum Type implements DisplayableEnum {
		BROKER_ID(Messages.get("Broker ID")),
		HOST(Messages.get("Host")),
		PORT(Messages.get("Port")),
		LEADERS(Messages.get("Leaders")),
		REPLICAS(Messages.get("Replicas")),
		REPLICAS_SKEW(Messages.get("Replicas Skew")),
		LEADERS_SKEW(Messages.get("Leaders Skew")),
		DISK_USAGE(Messages.get("Disk Usage"));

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

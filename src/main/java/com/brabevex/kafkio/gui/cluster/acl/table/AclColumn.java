/*
 * Pairs each ACL table column with an enum constant whose label Messages.get resolves once, when
 * the enum class initializes, so every AclColumn of the same constant shows the same stored
 * string.
 */
package com.brabevex.kafkio.gui.cluster.acl.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the ACL table; AclTable makes one per Column, in declaration order.
 */
@Getter
public class AclColumn {

	private final Column column;

	public AclColumn(Column column) {
		this.column = column;
	}

	public enum Column implements DisplayableEnum {
		/**
		 * Each label is fetched when the enum is first loaded, so later changes in Messages do not
		 * reach these constants.
		 */
		PRINCIPAL(Messages.get("Principal")),
		RESOURCE_TYPE(Messages.get("Resource Type")),
		RESOURCE_NAME(Messages.get("Resource Name")),
		HOST(Messages.get("Host")),
		PATTERN(Messages.get("Pattern Type")),
		OPERATION(Messages.get("Operation")),
		PERMISSION(Messages.get("Permission"));

		private final String displayName;

		Column(String displayName) {
			this.displayName = displayName;
		}

		@Override
		public String getDisplayName() {
			return displayName;
		}
	}
}

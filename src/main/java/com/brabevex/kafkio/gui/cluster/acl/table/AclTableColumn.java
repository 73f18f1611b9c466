/*
 * A JavaFX TableColumn that keeps the AclColumn passed to its constructor; row type S and cell
 * type T are left to the code that builds it.
 */
package com.brabevex.kafkio.gui.cluster.acl.table;

import javafx.scene.control.TableColumn;

/**
 * An ACL table column tied to the column it was made from.
 */
public class AclTableColumn<S, T> extends TableColumn<S, T> {

	private final AclColumn aclColumn;

	public AclTableColumn(AclColumn aclColumn) {
		this.aclColumn = aclColumn;
	}
}

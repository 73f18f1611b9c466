/*
 * Shows an info dialog, owned by the window of the given node, that lists the ${index}, ${uuid}
 * and ${timestamp} placeholders and a sample message. execute is the only action, and nothing is
 * kept besides the node and the services.
 */
package com.brabevex.kafkio.gui.cluster.topic.produce.variables;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;

import javafx.scene.Node;

/**
 * Explains the variables that variable substitution replaces in the key and value of each
 * message (see TransactionalRecordBuilder).
 */
public class VariablesSection {

	private final Node root;
	private final KafkIoServices services;

	public VariablesSection(Node root, KafkIoServices services) {
		this.root = root;
		this.services = services;
	}

	public void execute() {
		// Only the explanations go through Messages; the placeholder names and the example JSON
		// are fixed text, so they read the same in every language.
		services.getDialogService().showInfo(ButtonFactory.ownerOf(root), Messages.get("Variable Substitution"),
				Messages.get("With variable substitution on, these variables are replaced in the key and the value of each message:")
				+ "\n\n${index}: " + Messages.get("the message's position in this send, from 0")
				+ "\n${uuid}: " + Messages.get("a random UUID")
				+ "\n${timestamp}: " + Messages.get("the current time in milliseconds since the epoch")
				+ "\n\n" + Messages.get("Example:") + " {\"id\": ${index}, \"ref\": \"${uuid}\", \"sentAt\": ${timestamp}}");
	}
}

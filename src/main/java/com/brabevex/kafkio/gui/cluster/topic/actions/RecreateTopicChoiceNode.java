/*
 * Builds the content of the re-create confirmation: a warning and a question above a check box. It
 * also turns the dialog's yes/no answer into a RecreateChoice.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.common.javafx.logic.l10n.Messages;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Content of the re-create dialog: what happens to the topic, and whether its dynamic configs are
 * kept.
 */
public class RecreateTopicChoiceNode extends VBox {

	/**
	 * Starts unchecked, so a plain yes gives EXCLUDE_DYNAMIC_TOPIC_CONFIGS.
	 */
	private final CheckBox includeDynamicConfigs = new CheckBox(Messages.get("Keep the topic's dynamic configs"));

	public RecreateTopicChoiceNode(String topicName) {
		super(10, new Label(Messages.get("Topic %0 will be deleted and created again; all its messages are lost.", topicName)),
				new Label(Messages.get("Re-create topic %0?", topicName)));
		// A fixed id lets the check box be found by lookup.
		includeDynamicConfigs.setId("recreateIncludeDynamicConfigs");
		getChildren().add(includeDynamicConfigs);
	}

	/** The choice for the answer: re-create (yes) with or without the dynamic configs, or cancel. */
	public Object choice(Boolean yes) {
		// yes is unboxed here, so it must not be null; a no maps to CANCELLED whatever the check
		// box says.
		if (!yes) {
			return RecreateChoice.CANCELLED;
		}
		return includeDynamicConfigs.isSelected() ? RecreateChoice.INCLUDE_DYNAMIC_TOPIC_CONFIGS
				: RecreateChoice.EXCLUDE_DYNAMIC_TOPIC_CONFIGS;
	}
}

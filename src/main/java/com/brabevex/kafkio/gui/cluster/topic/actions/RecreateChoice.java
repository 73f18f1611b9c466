/*
 * RecreateTopicChoiceNode.choice produces these values, and any answer other than yes maps to
 * CANCELLED.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

/**
 * The answer of the re-create dialog: cancelled, or re-create with or without the topic's dynamic
 * configs.
 */
public enum RecreateChoice {
	CANCELLED,
	INCLUDE_DYNAMIC_TOPIC_CONFIGS,
	EXCLUDE_DYNAMIC_TOPIC_CONFIGS
}

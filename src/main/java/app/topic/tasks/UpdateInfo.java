/*
 * Describes one key/value change to a topic's settings and whether it adds, updates or deletes;
 * built with a builder and read through getters only.
 */
package app.topic.tasks;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public final class UpdateInfo {
	private String topic;
	private String key;
	private String value;
	private ChangeType type;
	
	public enum ChangeType {
		ADD,
		UPDATE,
		DELETE;
	}
}

/*
 * Applies one setting change to a topic by rebuilding its set of dynamic overrides and sending
 * that set to Kafka. applyUpdate reads the topic's current configs, keeps only the per-topic
 * overrides, then adds, replaces or removes the one key and submits the merged map. It pauses for
 * a second and submits the given settings-load task before checking the update result. On success
 * the returned topic details are stored in the state manager, and the user sees an info dialog and
 * a notification.
 */
package app.topic.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.ThreadUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.settings.EditTopicSettingView;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicConfig;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.result.Result;
import app.topic.tasks.UpdateInfo.ChangeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.ConfigEntry;

@Slf4j
public class UpdateTopicSettingTask extends BackgroundTask<TopicInfo2> {
	private final EditTopicSettingView settingView;
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	private final UpdateInfo update;
	/**
	 * Holds the task that reloads the settings list after the update; applyUpdate submits it with
	 * no null check.
	 */
	private final LoadTopicSettingsTask settingsTask;
	
	public UpdateTopicSettingTask(
		final EditTopicSettingView settingView,
		final KafkIoServices presenter,
		final ClusterContext cluster,
		final UpdateInfo update,
		final LoadTopicSettingsTask loadSettingsTask
	) {
		this.settingView = settingView;
		this.presenter = presenter;
		this.cluster = cluster;
		this.update = update;
		this.settingsTask = loadSettingsTask;
		
		onFailure(e -> {
			log.error(e.getMessage(), e);
			presenter.getAlertService().showError(
				ButtonFactory.getWindow(settingView),
				Messages.get("Error updating topic settings."),
				e
			);
		});
		
		onSuccess(result -> {
			// the changed topic, so the edit dialog reads the new overrides
			presenter.getStateManager().addTopicNode(cluster, result);
			presenter.getAlertService().showInfo(
				ButtonFactory.getWindow(settingView),
				"Topic Setting Updated",
				Messages.get("The setting was updated (Kafka reported no error).")
			);
			
			presenter.getAlertService().showNotification(
				Messages.get("Topic setting updated")
			);
		});
	}
	
	public final void submit() {
		if(settingView != null) {
			presenter.getMaskerService().runWithMask(
				settingView,
				"Updating topic setting...",
				this,
				false
			);
		} else {
			presenter.getMaskerService().runWithMask(
				"Updating topic setting...",
				this,
				false
			);
		}
	}
	
	private TopicInfo2 applyUpdate() throws Exception {
		// Get the current topic settings
		TopicInfo2 topicDetails = (TopicInfo2)presenter.getKafkaWrapperService().getTopicDetails(cluster, this.update.getTopic()).throwIfFailed().getValue();
		
		// The list may be null, in which case the new map starts empty and ends up holding only
		// the changed key.
		List<ClusterRef> currentConfigs = topicDetails.getConfigs();
		Map<String,String> newConfigs = new HashMap<>();
		// Only entries whose source is DYNAMIC_TOPIC_CONFIG are carried over, so defaults and
		// inherited values are left out and the map holds just the per-topic overrides plus the
		// change.
		if(currentConfigs != null) {
			// only copy over in our map those configs which are overrides
			currentConfigs.stream()
				.filter(c -> ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG.equals(c.getSource()))
				.forEach(c -> newConfigs.put(c.getName(), c.getValue()));
		}
		
		// ADD and UPDATE both put the value, so adding a key that exists overwrites it. Any other
		// type, DELETE or null, removes the key, and removing an absent key changes nothing.
		// Example: overrides {retention.ms=1000, cleanup.policy=compact} with UPDATE
		// retention.ms=2000 give {retention.ms=2000, cleanup.policy=compact}, while DELETE
		// cleanup.policy gives {retention.ms=1000}.
		if(ChangeType.UPDATE.equals(this.update.getType()) || ChangeType.ADD.equals(this.update.getType())) {
			newConfigs.put(this.update.getKey(), this.update.getValue());
		} else {
			newConfigs.remove(update.getKey());
		}
		
		// The map carries every override to keep, not only the changed key.
		TopicConfig newConfig = TopicConfig.builder()
			.configs(newConfigs)
			.build();
		
		Result<TopicInfo2> result = this.presenter.getKafkaWrapperService().updateTopicConfig(
			this.cluster,
			this.update.getTopic(),
			newConfig
		);
		
		// wait a second before reloading the settings
		ThreadUtils.sleep(1000L, TimeUnit.MILLISECONDS);
		// The reload is submitted before throwIfFailed, so it follows the one-second pause whether
		// or not the update succeeded, and any update exception is raised only after it.
		this.settingsTask.submit();
		
		return result.throwIfFailed().getValue();
	}
	
	@Override
	public final TopicInfo2 call() throws Exception {
		return this.applyUpdate();
	}
}

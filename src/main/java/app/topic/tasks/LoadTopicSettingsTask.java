/*
 * Reads the configuration entries of one topic in the background. On success it replaces the
 * contents of a caller-supplied observable list with them, so anything bound to that list sees the
 * new settings. submit masks the topics view when one was given and otherwise uses the untargeted
 * mask call. UpdateTopicSettingTask also holds and submits an instance of this task to reload
 * settings after a change.
 */
package app.topic.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.TopicsView;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LoadTopicSettingsTask extends BackgroundTask<List<ClusterRef>> {
	private final TopicsView topicsView;
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	private final TopicInfo2 topic;
	
	public LoadTopicSettingsTask(
		TopicsView tV,
		KafkIoServices p,
		ClusterContext cluster,
		TopicInfo2 topic,
		ObservableList<ClusterRef> configList
	) {
		this.topicsView = tV;
		this.presenter = p;
		this.cluster = cluster;
		this.topic = topic;
		
		onFailure(e -> {
			log.error(e.getMessage(), e);
			p.getAlertService().showError(
				ButtonFactory.getWindow(tV),
				Messages.get("Error retrieving topic settings."),
				e
			);
		});
		
		// setAll replaces rather than appends, so a reload leaves no stale or duplicate entries;
		// the count notification is shown before the list changes.
		onSuccess(settings -> {
			p.getAlertService().showNotification(
				Messages.get("Found %0 topic settings", settings.size())
			);
			
			configList.setAll(settings);
		});
	}
	
	public final void submit() {
		// A null view selects the untargeted mask call, so the task can be built without a topics
		// view.
		if(topicsView != null) {
			presenter.getMaskerService().runWithMask(
				topicsView,
				"Retrieving topic settings...",
				this,
				true
			);
		} else {
			presenter.getMaskerService().runWithMask(
				"Retrieving topic settings...",
				this,
				true
			);
		}
	}
	
	@Override
	public final List<ClusterRef> call() throws Exception {
		// throwIfFailed makes a failed lookup end call with an exception, so it never returns a
		// partial settings list.
		return presenter.getKafkaWrapperService().getTopicSettings(cluster, topic).throwIfFailed().getValue();
	}
}

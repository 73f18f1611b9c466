/*
 * Re-reads the details of one topic by name. On success it stores the fresh details in the state
 * manager and shows a notification naming the topic. It can be masked globally or over a given
 * region.
 */
package app.topic.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.Node;
import javafx.scene.layout.Region;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshTopicTask extends BackgroundTask<TopicInfo2> {
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	private final String topic;
	private final Node node;
	
	public RefreshTopicTask(
		Node n,
		KafkIoServices p,
		ClusterContext cluster,
		final String t
	) {
		this.presenter = p;
		// The Kafka lookup uses the parent context, while the success handler stores the result
		// under the context that was passed in, which its lambda captures.
		this.cluster = cluster.getParent();
		this.topic = t;
		this.node = n;
		
		onFailure(e -> {
			// The exception goes last after the placeholder arguments, so SLF4J logs it as the
			// throwable with its stack trace.
			log.error("Error refreshing topic {}: {}", t, e.getMessage(), e);
			p.getAlertService().showError(
				ButtonFactory.getWindow(n),
				Messages.get("Error retrieving topic details."),
				e
			);
		});
		
		onSuccess(topicInfo -> {
			p.getStateManager().addTopicNode(cluster, topicInfo);
			p.getAlertService().showNotification(
				Messages.get("Topic %0 refreshed", t)
			);
		});
	}
	
	public final void submit() {
		presenter.getMaskerService()
			.runWithMask("Refreshing topic...", this, true);
	}
	
	public final void submitInRegion(final Region pane) {
		presenter.getMaskerService()
			.runWithMask(pane, "Refreshing topic...", this, true);
	}
	
	@Override
	public final TopicInfo2 call() throws Exception {
		return presenter.getKafkaWrapperService().getTopicDetails(cluster, topic).throwIfFailed().getValue();
	}
}

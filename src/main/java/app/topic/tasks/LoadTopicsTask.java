/*
 * Lists the topics of a cluster in the background and reports the count as a notification. On
 * failure it shows an error dialog over the given node's window. It can be masked through the
 * default mask call or over a chosen region with submitInRegion.
 */
package app.topic.tasks;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Region;

public final class LoadTopicsTask extends BackgroundTask<List<?>> {
	private final KafkIoServices presenter;
	private final ClusterContext cluster;
	
	public LoadTopicsTask(
		Node node,
		KafkIoServices presenter,
		ClusterContext context
	) {
		this.presenter = presenter;
		// The cluster kept is the parent of the context passed in, and that parent is what
		// listTopics receives.
		this.cluster = context.getParent();
		
		// A failure here is shown to the user but not logged.
		onFailure(e -> presenter.getAlertService().showError(
			ButtonFactory.getWindow(node),
			Messages.get("Error retrieving topic list."),
			e
		));
		
		onSuccess(list -> {
			presenter.getAlertService().showNotification(
				Messages.get("Found %0 topics", list.size())
			);
		});
	}
	
	public final void submit() {
		presenter.getMaskerService()
			.runWithMask("Retrieving topics...", this, true);
	}
	
	public final void submitInRegion(final Region pane) {
		presenter.getMaskerService()
			.runWithMask(pane, "Retrieving topics...", this, true);
	}
	
	@Override
	public final List<?> call() throws Exception {
		return presenter.getKafkaWrapperService().listTopics(cluster).throwIfFailed().getValue();
	}
}

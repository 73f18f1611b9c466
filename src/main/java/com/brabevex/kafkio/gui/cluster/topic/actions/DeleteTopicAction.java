/*
 * Deletes the topic selected in a cluster after confirmation, running the deletion as a
 * BackgroundTask through the masker service. Whether the action can run is bound to a topic being
 * selected. On success, the Boolean that the task yields decides the outcome: true removes the
 * topic's node from the state manager and shows a notification, and false shows a warning that the
 * topic may still exist. A failure is logged and shown in an error dialog owned by the action's
 * node window.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;
import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteTopicAction extends ActionBase<DeleteTopicAction> {

	private final Node node;
	private final KafkIoServices clusterView;
	private final DialogHost dialogHost;
	private final ClusterContext clusterContext;

	public DeleteTopicAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext) {
		super(node);
		this.node = node;
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
		dialogHost = clusterView.getDialogHost();
		
		executable.bind(Bindings2.hasSelectedTopic(clusterView.getStateManager(), clusterContext));
	}

	@Override
	public void execute() {
		TopicInfo2 topicInfo;
		// The selection is read at click time; with nothing selected, the Optional yields null and
		// only a warning is logged.
		if ((topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null)) != null) {
			if(dialogHost.confirmWithLabels(getOwnerWindow(), Messages.get("Delete topic %0", topicInfo.getName()), Messages.get("Are you sure you want to delete topic %0?", topicInfo.getName()), Messages.get("Delete"), Messages.get("Cancel"))) {
				
				// throwIfFailed routes a failed delete to onError, so onSuccess sees only
				// completed calls.
				BackgroundTask task = BackgroundTask.create(() -> clusterView.getKafkaWrapperService().deleteTopic(clusterContext, topicInfo.getName()).throwIfFailed())
						.onError((t) -> {
							log.error("A problem occurred when trying to delete topic", t);
							dialogHost.showError(ButtonFactory.getWindow(node), Messages.get("Delete topic"), Messages.get("Could not delete topic."), t);
						}).onSuccess((v) -> {
							// A false value means the topic was still present after the delete
							// call, which the warning explains can be a propagation delay on some
							// deployments.
							if(v.getValue().booleanValue()) {
								// The node is dropped only in the confirmed case; on false it
								// stays, so the user can refresh to check.
								clusterView.getStateManager().removeTopicNodeNamed(clusterContext, topicInfo.getName());
								dialogHost.showNotification(String.format("%s", Messages.get("Deleted topic")));
							} else {
								dialogHost.showWarning(ButtonFactory.getWindow(node), Messages.get("Delete topic possible failure"), Messages.get("Topic may have not been deleted as it was still present even after deletion. On some cloud deployments, it can take a short amount of additional time to be reflected, please refresh to verify."));
							}
						});
				
				String message;
				clusterView.getMaskerService().runTask(message = "Deleting topic " + topicInfo.getName() + "...", task);
			}
		} else {
			log.warn("No topic selected");
		}
	}
}

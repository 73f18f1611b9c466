/*
 * Clears every message from the topic currently selected in the given cluster, after the user
 * confirms, by running the clear as a BackgroundTask through the masker service. The constructor
 * ties whether the action can run to the selection state and builds two reason strings that are
 * exposed for display. execute reads the selection, asks for confirmation, and then builds the
 * task. The task's error handler logs and shows an error dialog; its success handler submits a
 * refresh of that topic and shows a notification.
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
import ct.ui.DisabledReasonProvider;
import app.topic.tasks.RefreshTopicTask;
import ct.action.ActionBase;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableStringValue;
import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClearTopicAction extends ActionBase<ClearTopicAction> implements DisabledReasonProvider {

	private final Node node;
	private final KafkIoServices clusterView;
	private final DialogHost dialogHost;
	private final ClusterContext clusterContext;
	private final StringBinding disabledReason;
	private final StringBinding compactedReason;

	public ClearTopicAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext) {
		super(node);
		this.node = node;
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
		dialogHost = clusterView.getDialogHost();
		
		// Both conditions must hold: a topic is selected and it is not compact-only, so a
		// compact-only topic keeps the action disabled even while selected.
		executable.bind(Bindings2.hasSelectedTopic(clusterView.getStateManager(), clusterContext).and(Bindings2.isNotCompactOnly(clusterView.getStateManager(), clusterContext)));
		
		disabledReason = Bindings2.reasonWhen(clusterView.getStateManager(), clusterContext, Messages.get("not available when cleanup.policy is compact only"));
		compactedReason = Bindings2.reasonWhen(clusterView.getStateManager(), clusterContext, Messages.get("compacted topic"));
	}

	@Override
	public final ObservableStringValue getDisabledReason() {
		return disabledReason;
	}
	
	@Override
	public final ObservableStringValue getCompactedReason() {
		return compactedReason;
	}

	@Override
	public void execute() {
		TopicInfo2 topicInfo;
		// The selection is read when the action runs, not when it is constructed, so the action
		// works on whatever topic is selected now; an empty Optional becomes null and falls to the
		// warning branch.
		if ((topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null)) != null) {
			if(dialogHost.confirmWithLabels(getOwnerWindow(), Messages.get("Clear topic %0", topicInfo.getName()), Messages.get("Are you sure you want to clear all messages on topic %0?", topicInfo.getName()), Messages.get("Clear"), Messages.get("Cancel"))) {
				// throwIfFailed turns a failed result into an exception, so the onError handler
				// receives it instead of onSuccess.
				BackgroundTask task = BackgroundTask.create(() -> clusterView.getKafkaWrapperService().clearTopic(clusterContext, topicInfo.getName()).throwIfFailed())
						.onError((t) -> {
							log.error("A problem occurred when trying to clear topic messages", t);
							dialogHost.showError(ButtonFactory.getWindow(getNode()), Messages.get("Clear topic"), Messages.get("Could not clear messages on topic."), t);
						}).onSuccess((v) -> {
							// The refresh is keyed by topic name, so the selected topic's view
							// reloads after its messages are gone.
							new RefreshTopicTask(node, clusterView, clusterContext, topicInfo.getName()).submit();
							dialogHost.showNotification(String.format("%s", Messages.get("Topic cleared")));
						});
				
				String message;
				// The task goes to the masker service with a progress message that names the topic
				// being cleared.
				clusterView.getMaskerService().runTask(message = "Clearing messages on topic " + topicInfo.getName() + "...", task);
			}
		} else {
			log.warn("No topic selected");
		}
	}
}

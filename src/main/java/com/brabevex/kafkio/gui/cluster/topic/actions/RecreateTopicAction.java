/*
 * Re-creates the selected topic after the user chooses, in a choice dialog, whether to carry over
 * its dynamic topic configs. The chosen flag is passed to the Kafka wrapper service inside a
 * BackgroundTask run through the masker service. On success, a refresh of the topic is submitted
 * and a notification appears; a failure is logged and shown in an error dialog. The action can run
 * only while a topic is selected.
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
import app.topic.tasks.RefreshTopicTask;
import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RecreateTopicAction extends ActionBase<RecreateTopicAction> {

	private final Node node;
	private final KafkIoServices clusterView;
	private final DialogHost dialogHost;
	private final ClusterContext clusterContext;

	public RecreateTopicAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext) {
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
		if ((topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null)) != null) {
			RecreateTopicChoiceNode choiceNode = new RecreateTopicChoiceNode(topicInfo.getName());
			// The dialog's result comes from choiceNode::choice and is cast to RecreateChoice;
			// CANCELLED stands for the user backing out.
			RecreateChoice c = (RecreateChoice) dialogHost.askWithChoiceNode(getOwnerWindow(), Messages.get("Re-create topic %0", topicInfo.getName()), choiceNode, Messages.get("Re-create"), Messages.get("Cancel"), choiceNode::choice);
			if(!RecreateChoice.CANCELLED.equals(c)) {
				// Only INCLUDE_DYNAMIC_TOPIC_CONFIGS sets the flag; every other non-cancelled
				// choice re-creates the topic without its dynamic configs.
				boolean includeDynamicConfigs = c == RecreateChoice.INCLUDE_DYNAMIC_TOPIC_CONFIGS;
				
				// includeDynamicConfigs is an effectively final local, which lets the lambda
				// capture it.
				BackgroundTask task = BackgroundTask.create(() -> clusterView.getKafkaWrapperService().recreateTopic(clusterContext, topicInfo.getName(), includeDynamicConfigs).throwIfFailed())
						.onError((t) -> {
							log.error("A problem occurred when trying to re-create topic", t);
							dialogHost.showError(ButtonFactory.getWindow(getNode()), Messages.get("Re-create topic"), Messages.get("Could not re-create topic."), t);
						}).onSuccess((v) -> {
							// The refresh uses the topic name, which the re-created topic keeps.
							new RefreshTopicTask(node, clusterView, clusterContext, topicInfo.getName()).submit();
							dialogHost.showNotification(String.format("%s", Messages.get("Topic successfully re-created!")));
						});
				
				String message;
				clusterView.getMaskerService().runTask(message = "Re-creating topic " + topicInfo.getName() + "...", task);				

			}
		} else {
			log.warn("No topic selected");
		}
	}
}

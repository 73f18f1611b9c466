/*
 * Submits a RefreshTopicTask for one topic. The topic is either fixed at construction or, if not,
 * taken from the cluster's selection when the action runs. The table constructor leaves the fixed
 * topic null, so that action follows the selection. The node constructor pins a given topic.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.topic.TopicListTable;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.topic.tasks.RefreshTopicTask;
import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshTopicAction extends ActionBase<RefreshTopicAction> {

	private final KafkIoServices clusterView;
	private final ClusterContext clusterContext;
	/**
	 * Null means follow the current selection; only the second constructor assigns it.
	 */
	private TopicInfo2 selectedTopic = null;

	public RefreshTopicAction(TopicListTable table, KafkIoServices clusterView, ClusterContext clusterContext) {
		super(table);
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
	}

	public RefreshTopicAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext, TopicInfo2 selectedTopic) {
		super(node);
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
		this.selectedTopic = selectedTopic;
	}

	@Override
	public void execute() {
		TopicInfo2 topicInfo;
		// A pinned topic takes precedence over whatever is selected at run time.
		if(selectedTopic == null) {
			topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null);
		} else {
			topicInfo = selectedTopic;
		}

		if (topicInfo != null) {
			new RefreshTopicTask(getNode(), clusterView, clusterContext, topicInfo.getName()).submit();
		} else {
			// With neither a pinned nor a selected topic, no task is submitted.
			log.warn("No topic selected for refresh");
		}
	}
}

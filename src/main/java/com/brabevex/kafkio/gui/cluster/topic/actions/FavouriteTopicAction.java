/*
 * Sets the favourite flag of whichever topic is selected in the cluster's state to the add value
 * given at construction. The action is enabled only while a topic is selected.
 */
package com.brabevex.kafkio.gui.cluster.topic.actions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.Bindings2;
import ct.action.ActionBase;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

/**
 * Marks the selected topic as a favourite (add true) or unmarks it (add false). The favourites
 * service saves the change to the cluster file.
 */
@Slf4j
public class FavouriteTopicAction extends ActionBase<FavouriteTopicAction> {

	private final KafkIoServices clusterView;
	private final ClusterContext clusterContext;
	private final boolean add;

	public FavouriteTopicAction(Node node, KafkIoServices clusterView, ClusterContext clusterContext, boolean add) {
		super(node);
		this.clusterView = clusterView;
		this.clusterContext = clusterContext;
		this.add = add;

		// Enablement follows the selection, so the action is disabled whenever no topic is
		// selected.
		executable.bind(Bindings2.hasSelectedTopic(clusterView.getStateManager(), clusterContext));
	}

	@Override
	public void execute() {
		TopicInfo2 topicInfo = clusterView.getStateManager().getSelectedTopic(clusterContext).getValue().orElse(null);
		// execute() checks the selection again rather than relying on the binding; an empty
		// selection only logs a warning.
		if (topicInfo != null) {
			clusterContext.getTopicFavouriteService().favouriteProperty(topicInfo.getName(), true).set(add);
		} else {
			log.warn("No topic selected");
		}
	}
}

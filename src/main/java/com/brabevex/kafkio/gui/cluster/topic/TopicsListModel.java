/*
 * View model behind one cluster's topic list. It reads and removes topic nodes through the state
 * manager for its cluster context, and it starts a topic load task. Only the services argument is
 * null-checked at construction.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.topic.tasks.LoadTopicsTask;

import java.util.Objects;

import javafx.collections.ObservableList;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicsListModel extends BaseViewModel {

    private final KafkIoServices application;
    private final TopicsListView view;
    private final ClusterContext clusterContext;

    public TopicsListModel(TopicsListView view, KafkIoServices application,
                           ClusterContext clusterContext) {
        this.view = view;
        this.clusterContext = clusterContext;
        this.application = Objects.requireNonNull(application);
    }

    /**
     * Returns the state manager's topic list for this cluster context on each call.
     */
    public final ObservableList<TopicInfo2> getTopics() {
        return application.getStateManager().getTopicNodes(clusterContext);
    }

    public final void removeTopic(TopicInfo2 topicInfo) {
        // Removal goes through the state manager keyed by this cluster context.
        application.getStateManager().removeTopicNode(clusterContext,topicInfo);
    }

    /**
     * Each call submits a new LoadTopicsTask carrying the view, the services and the cluster
     * context.
     */
    public final void openTopicWindow() {
        new LoadTopicsTask(view, application, clusterContext).submit();
    }
}

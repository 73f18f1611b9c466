/*
 * View model for the selected topic within one cluster. It reads the selected topic from the state
 * manager, copies the topic's name to the clipboard and exposes a favourite flag from the
 * cluster's favourite service. The constructor throws NullPointerException when the services,
 * dialog host or preferences service is null, but it accepts a null cluster context.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.BaseViewModel;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.settings.ConfigurationModel;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.scene.control.Tooltip;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicFavouriteModel extends BaseViewModel {

    private final DialogHost dialogHost;
    private final ConfigurationModel preferences;
    private final KafkIoServices application;
    private final ClusterContext clusterContext;

    public TopicFavouriteModel(ClusterContext clusterContext, KafkIoServices application) {
        this.application = Objects.requireNonNull(application);
        this.dialogHost = Objects.requireNonNull(application.getDialogHost());
        this.preferences = Objects.requireNonNull(application.getPreferencesService());
        this.clusterContext = clusterContext;
    }

    /**
     * Looks up the state manager's selected-topic holder for this cluster context on every call.
     */
    public final ObservableHolder<TopicInfo2> getTopicsPage() {
        Tooltip tooltip = new Tooltip("asd");
        return application.getStateManager().getSelectedTopic(clusterContext);
    }


    public boolean copyTopicName() {
        // Copies the topic name; with no current topic nothing is copied.
        String topic = getTopicsPage().getOptional().map(TopicInfo2::getName).orElse(null);
        // Returns whatever result the clipboard manager reports for the copy.
        return application.getClipBoardManager().copyToClipboard(topic);
    }

    /**
     * Delegates to the cluster's favourite service by topic name, passing value through unchanged.
     */
    public final Property<Boolean> favouriteProperty(TopicInfo2 topicInfo2, boolean value) {
        return clusterContext.getTopicFavouriteService().favouriteProperty(topicInfo2.getName(), value);
    }
}

/*
 * Builds the toolbar of topic actions placed in the topic view's header. The constructor stores
 * the services and the cluster context, then fills the bar once; each button wraps an action
 * object built from this toolbar, the services and the cluster context, using the same action
 * classes as the topic table's context menu.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import app.menu.ButtonFactory;
import app.menu.MenuAction;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.topic.actions.ClearTopicAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.DeleteTopicAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.OpenTopicDialogAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.ProduceMessageAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.RecreateTopicAction;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

public class TopicsToolBar extends ToolBar {

    private final KafkIoServices context;
    private final ClusterContext clusterContext;

    /**
     * Both fields must be assigned before buildItems runs, because every action object is created
     * from them.
     */
    public TopicsToolBar(KafkIoServices context, final ClusterContext clusterContext) {
        setId("topicsToolBar");
        this.context = context;
        this.clusterContext = clusterContext;
        buildItems();
    }

    private void buildItems() {
        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // Button order is produce and clear, a separator, edit settings, recreate and delete, a
        // separator, then create. The edit-settings button passes true to OpenTopicDialogAction
        // and the create button passes false. The create button is the only one built without a
        // string key.
        getItems().addAll(buttonFactory.button("topicProduceMsgBtn",
                MenuAction.TOPIC_PRODUCE_MESSAGE,
                new ProduceMessageAction(this, context, clusterContext)
        ), buttonFactory.createButton("topicClearMessagesBtn",
                MenuAction.TOPIC_CLEAR_MESSAGES,
                new ClearTopicAction(this, context, clusterContext)
        ), new Separator(Orientation.VERTICAL),
                buttonFactory.button("topicEditBtn",
                        MenuAction.TOPIC_EDIT_SETTINGS,
                        new OpenTopicDialogAction(this, context, clusterContext, true)
                ), buttonFactory.button("topicRecreateBtn",
                        MenuAction.TOPIC_RECREATE,
                        new RecreateTopicAction(this, context, clusterContext)
                ), buttonFactory.button("topicRemoveBtn",
                        MenuAction.TOPIC_DELETE,
                        new DeleteTopicAction(this, context, clusterContext)
                ), new Separator(Orientation.VERTICAL),
                buttonFactory.createButton(MenuAction.TOPIC_CREATE,
                        new OpenTopicDialogAction(this, context, clusterContext, false)
                )

        );
        // Both style classes are added, so the bar matches rules written for either class.
        getStyleClass().add("mainToolbar");
        getStyleClass().add("tab-content-toolbar");
    }

}

/*
 * Opens an offset-reset dialog for the consumer group currently selected in the given cluster,
 * optionally scoped to a topic. Execution reads the selection from the state manager, builds the
 * dialog view through the object factory with the owner window, cluster, group and topic, and
 * tracks it by group name. A repeat call for the same group raises the existing window rather than
 * opening a second one. Whether the action can run is bound to a selection binding over the same
 * cluster.
 */
package app.consumergroup.actions;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.ViewHelper;
import com.brabevex.kafkio.gui.cluster.consumer.offsetreset.ConsumerOffsetResetDialogView;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import java.util.HashMap;
import java.util.Map;

import app.menu.Bindings2;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConsumerOffsetResetAction extends ActionBase<ConsumerOffsetResetAction> {
    private final KafkIoServices gui;
    private final DialogHost dialogs;
    private final ClusterContext cluster;
    /**
     * Keyed by group name; entries are replaced, never removed, so a closed dialog stays here
     * until that group opens a new one.
     */
    private final Map<String, ConsumerOffsetResetDialogView> openDialogs = new HashMap<>();
    private final String topic;

    public ConsumerOffsetResetAction(Node node, KafkIoServices gui, ClusterContext cluster, String topic) {
        super(node);
        this.gui = gui;
        this.cluster = cluster;
        this.dialogs = gui.getDialogHost();
        this.topic = topic;
        executable.bind(Bindings2.selectionBinding(gui.getStateManager(), cluster, true));
    }

    public ConsumerOffsetResetAction(Node node, KafkIoServices gui, ClusterContext cluster) {
        this(node, gui, cluster, null);
    }

    @Override
    public void execute() {
        var consumerGroup = gui.getStateManager().getConsumerGroupHolder(cluster).getOptional().orElse(null);
        if (consumerGroup != null) {
            var consumerGroupName = consumerGroup.getName();
            // One dialog per consumer group; an open one is brought to the front instead
            var dlg = openDialogs.get(consumerGroupName);
            if (dlg == null || !dlg.isShowing()) {
                var dialogView = gui.getObjectFactory().create(getOwnerWindow(), ConsumerOffsetResetDialogView.class,
                        cluster, consumerGroup, topic);

                dialogs.showDialog(dialogView);
                openDialogs.put(consumerGroupName, dialogView);
            } else {
                ViewHelper.bringToFront(dlg);
            }
        }
    }
}

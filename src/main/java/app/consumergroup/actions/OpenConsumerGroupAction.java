/*
 * Reloads one consumer group's details from the cluster. The group is either fixed at construction
 * or, when none was given, the one selected at execution time. The resolved name goes to
 * RefreshConsumerView, which fetches the group under the masker and reports the outcome.
 */
package app.consumergroup.actions;

import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.action.ActionBase;

import java.util.Objects;

import app.consumergroup.tasks.RefreshConsumerView;

import javafx.scene.Node;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OpenConsumerGroupAction extends ActionBase<OpenConsumerGroupAction> {
    private final KafkIoServices gui;
    private final ClusterContext cluster;
    /**
     * Null when the three-argument constructor is used; the four-argument one rejects null.
     */
    private String group;

    public OpenConsumerGroupAction(Node node, KafkIoServices gui, ClusterContext cluster) {
        super(node);
        this.gui = gui;
        this.cluster = cluster;
    }

    public OpenConsumerGroupAction(Node node, KafkIoServices gui, ClusterContext context, String group) {
        this(node, gui, context);
        // Throws NullPointerException on a null group, so only the three-argument form falls back
        // to the selection.
        Objects.requireNonNull(group);
        this.group = group;
    }

    @Override
    public void execute() {
        String group = this.group;
        // Without a fixed group, fall back to the current selection
        if (group == null) {
            // The resolved name is kept local, so each call consults the current selection.
            group = gui.getStateManager().getConsumerGroupHolder(cluster).getOptional()
                    .map(ConsumerGroup::getName).orElse(null);
        }

        if (group != null) {
            new RefreshConsumerView(gui, cluster, group).refresh(getNode());
        } else {
            log.warn("No consumer group selected");
        }
    }
}

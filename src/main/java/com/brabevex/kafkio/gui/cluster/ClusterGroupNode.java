/*
 * Tree view-model for one cluster group node, wrapping a ClusterGroupTreeNode. Its children are
 * kept as a list that maps the model's children into ClusterGroupNode instances recursively, and
 * hasChildren tracks whether that list is non-empty. When the group has a cluster context, the
 * context's successful-connect flag drives the connected property and the group's expansion. On
 * success, a background task fetches broker info to set four feature flags. connect toggles
 * between connecting and disconnecting, based on the current connect state.
 */
package com.brabevex.kafkio.gui.cluster;

import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.gui.util.ClusterColors;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterFeature;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerInfoDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupTreeNode;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyObservableList;

import app.cluster.ClusterConnectAction;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClusterGroupNode {

    private final boolean root;

    @Getter
    private final ClusterGroupTreeNode node;

    /**
     * Bound to the mapped children list, so it turns true or false as model children are added or
     * removed.
     */
    private final SimpleBooleanProperty hasChildren;

    private final EasyObservableList<ClusterGroupNode> children;

    private final KafkIoServices context;

    private final String name;

    /**
     * Both stay null until the first connect call, which builds them with the parent passed then;
     * later calls reuse them even with a different parent.
     */
    private ClusterConnectAction connectAction;
    private ClusterConnectAction disconnectAction;

    /**
     * Starts from the group's expanded state, then follows each connect result.
     */
    private final SimpleBooleanProperty connected = new SimpleBooleanProperty();

    /**
     * This flag and the three below stay false until broker info loads after a successful connect;
     * a failed or lost connection leaves them at their last values.
     */
    private final BooleanProperty schemaRegistry = new SimpleBooleanProperty();

    private final BooleanProperty ksqlDb = new SimpleBooleanProperty();

    private final BooleanProperty kafkaConnect = new SimpleBooleanProperty();

    private final BooleanProperty aclView = new SimpleBooleanProperty();

    public ClusterGroupNode(final KafkIoServices context,
                            final ClusterGroupTreeNode node) {
        this.context = context;
        this.node = node;
        this.name = node.getName();
        this.root = node.isRoot();
        // The mapped list follows changes to the model's children, and every element is wrapped
        // through createChild, so the whole subtree is built recursively.
        children = EasyBind.mapBacked(node.getChildren(), ClusterGroupNode.this::createChild);
        hasChildren = new SimpleBooleanProperty();
        hasChildren.bind(Bindings.isNotEmpty(children));

        connected.set(node.getGroup().isExpanded());

        final ClusterContext clusterContext = node.getGroup().getClusterContext();

        if (clusterContext != null) {
            // subscribe calls the consumer at once with the current value and again on each
            // change, so an already connected cluster loads its stats during construction.
            clusterContext.successfulConnectProperty().subscribe(success -> {
                connected.set(success);
                // The group expands on a successful connect and collapses when the flag turns
                // false.
                node.getGroup().setExpanded(success);

                // Once connected, load the statistics to find out which features the cluster offers
                if (success) {
                    // throwIfFailed turns a failed result into an exception, which routes it to
                    // onFailure instead of onSuccess.
                    BackgroundTask task = BackgroundTask.of(
                        () -> context.getKafkaStatisticsWrapperService()
                                .getBrokerInfo(clusterContext).throwIfFailed().getValue()
                    ).onFailure((ex) -> {
                        log.error(ex.getMessage(), ex);
                        context.getDialogHost().showError(null,
                                Messages.translate("Error retrieving stats."), ex);
                    }).onSuccess((BrokerInfoDTO stats) -> {
                        schemaRegistry.set(stats.getFeatures().contains(ClusterFeature.SCHEMA_REGISTRY));
                        ksqlDb.set(stats.getFeatures().contains(ClusterFeature.KSQL_DB));
                        kafkaConnect.set(stats.getFeatures().contains(ClusterFeature.KAFKA_CONNECT));
                        aclView.set(stats.getFeatures().contains(ClusterFeature.KAFKA_ACL_VIEW));
                    });

                    context.getMaskerService().mask("Retrieving stats...", task);
                }
            });
        }
    }

    public final SimpleBooleanProperty hasChildrenProperty() {
        return hasChildren;
    }

    private ClusterGroupNode createChild(ClusterGroupTreeNode child) {
        return new ClusterGroupNode(context, child);
    }

    public ObservableList<ClusterGroupNode> getChildren() {
        return children;
    }

    /**
     * Requires the group to have a cluster context; unlike the constructor, this method makes no
     * null check. It disconnects when the context reports a successful connection and connects
     * otherwise.
     */
    public final void connect(Node parent) {
        if (connectAction == null) {
            connectAction = new ClusterConnectAction(parent, context, true);
            disconnectAction = new ClusterConnectAction(parent, context, false);
        }

        if (!node.getGroup().getClusterContext().successfulConnectProperty().get()) {
            connectAction.execute();
        } else {
            disconnectAction.execute();
        }
    }

    public SimpleBooleanProperty connectedProperty() {
        return connected;
    }

    public String getName() {
        return name;
    }

    /**
     * For a cluster root group with a known color, writes that color into the group before the
     * lookup, so findIcon tints with it. A missing icon name or a failed lookup falls back to the
     * default colored group icon.
     */
    public IconButtonBuilder getIcon() {
        Optional<String> optional = node.getGroup().getIconName();
        ClusterContext clusterContext = node.getGroup().getClusterContext();

        if (node.getGroup().getType().isClusterRoot()) {
            if (ClusterColors.hasColor(clusterContext)) {
                node.getGroup().setColor(ClusterColors.colorOf(clusterContext));
            }
        }

        return optional
           .flatMap(this::findIcon)
           .orElseGet(this::defaultIcon);
    }

    private IconButtonBuilder defaultIcon() {
        return IconCatalog.Icon.DEFAULT_GROUP_ICON_COLORED;
    }

    public final BooleanProperty schemaRegistryProperty() {
        return this.schemaRegistry;
    }

    public final BooleanProperty ksqlDbProperty() {
        return this.ksqlDb;
    }

    public final BooleanProperty kafkaConnectProperty() {
        return this.kafkaConnect;
    }

    public final BooleanProperty aclViewProperty() {
        return this.aclView;
    }

    /**
     * The lookup gets a null color when the group has none.
     */
    private Optional<IconButtonBuilder> findIcon(String iconName) {
        return IconCatalog.lookup(iconName, this.node.getGroup().getColor().orElse(null));
    }

    /**
     * Returns an empty string when the group has no description.
     */
    public String getDescription() {
        return node.getGroup().getDescription().orElse("");
    }
}

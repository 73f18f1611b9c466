package com.brabevex.kafkio.gui;

import com.brabevex.kafkio.logic.kafka.pt.model.ConnectDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.KsqlClusterInfo;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroupTreeNode;
import com.brabevex.kafkio.gui.help.MemoryStatsCollector.MemoryStats;
import com.brabevex.kafkio.gui.sidepane.SidePaneItem;
import com.brabevex.kafkio.gui.util.ObservableHolder;
import com.brabevex.common.javafx.gui.TaskTracker;
import com.brabevex.common.javafx.gui.util.BackgroundTask;
import com.tobiasdiez.easybind.EasyBind;
import com.tobiasdiez.easybind.EasyBinding;

import ct.cache.AclCache;
import ct.cache.BrokerCache;
import ct.cache.ConnectCache;
import ct.cache.ConsumerCache;
import ct.cache.KsqlDbCache;
import ct.cache.SchemaCache;
import ct.cache.TopicNodeCache;
import app.registry.SchemaRegistryService;
import app.testing.BrokerDetails;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.util.Callback;
import javafx.util.Pair;

import lombok.Generated;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.acl.AclBinding;

@Slf4j
public class ClusterStateManager implements TaskTracker {

    private final BrokerCache brokerStore = new BrokerCache();
    private final ConsumerCache consumerGroupStore = new ConsumerCache();
    private final TopicNodeCache topicNodeStore = new TopicNodeCache();
    private final SchemaCache schemaStore = new SchemaCache();
    private final AclCache aclStore = new AclCache();
    private final ConnectCache connectorStore = new ConnectCache();
    private final KsqlDbCache ksqlStore = new KsqlDbCache();

    @Getter
    private final ObservableList<ClusterContext> clusters = FXCollections.observableArrayList();
    private static final Callback<ClusterContext, Observable[]> CONNECTED_EXTRACTOR = c -> new Observable[]{c.successfulConnectProperty()};
    @Getter
    private final ObservableList<ClusterContext> observedClusters = FXCollections.observableArrayList(CONNECTED_EXTRACTOR);

    private final ObservableMap<String, Object> properties = FXCollections.observableHashMap();
    private final ObservableList<SidePaneItem> sidePanes = FXCollections.observableArrayList();
    private final ObservableHolder<Node> activeNodeHolder = ObservableHolder.create();
    private final ObservableHolder<Tab> focusedTab = ObservableHolder.create();

    @Getter
    private final ObjectProperty<MemoryStats> helpPage = new SimpleObjectProperty<>();
    private final ObservableList<String> clusterNames = FXCollections.observableArrayList();
    private final ObservableHolder<ClusterContext> activeCluster = ObservableHolder.create();

    private final ObservableMap<ClusterContext, ClusterGroupTreeNode> clusterTrees =
            FXCollections.observableHashMap();

    private final ReadOnlyObjectWrapper<ClusterGroupTreeNode> selectedTree = new ReadOnlyObjectWrapper<>();

    private final ObservableList<Pair<BackgroundTask<?>, Task<?>>> taskPairs = FXCollections.observableArrayList(t -> new Observable[]{t.getValue().progressProperty(), t.getValue().runningProperty()});
    @Getter(onMethod_ = @Override)
    private final ObservableList<Task<?>> tasks = EasyBind.map(taskPairs, Pair::getValue);
    @Getter(onMethod_ = @Override)
    private final FilteredList<Task<?>> runningTasks = new FilteredList<>(tasks, Task::isRunning);
    @Getter
    private final BooleanBinding hasRunningTasks = Bindings.createBooleanBinding(() -> !runningTasks.isEmpty(), runningTasks);

    @Getter(onMethod_ = @Override)
    private final EasyBinding<Boolean> anyRunning =
            EasyBind.reduce(taskPairs, stream -> stream.anyMatch(t -> !t.getKey().isSilent() && t.getValue().isRunning()));

    @Getter
    private final EasyBinding<Double> averageProgress = EasyBind.reduce(taskPairs, stream ->
            stream.map(Pair::getValue).filter(Task::isRunning).mapToDouble(Task::getProgress)
                    .average().orElse(1.0));

    public ClusterStateManager() {
        selectedTree.bind(Bindings.valueAt(clusterTrees, activeCluster.asObservable()));
    }

    public final ObservableHolder<ClusterContext> getActiveCluster() {
        return activeCluster;
    }

    public final synchronized void setActiveCluster(ClusterContext info) {
        if (info == null) {
            log.debug("No open cluster set");
            activeCluster.set(Optional.empty());
        } else {
            log.debug("Setting active cluster: {}", info.getClusterProperties().getName());
            activeCluster.set(Optional.of(info.getParent()));
        }
    }

    public final ObservableHolder<ClusterContext> selectedClusterProperty() {
        return activeCluster;
    }

    public final void setSelectedCluster(ClusterContext info) {
        setActiveCluster(info);
    }

    public final ObservableList<ClusterContext> getClusters() {
        return observedClusters;
    }

    public final ObservableList<ClusterContext> clusterContextsList() {
        return observedClusters;
    }

    public final ObservableList<ClusterContext> openClustersList() {
        return clusters;
    }

    public final ObjectProperty<MemoryStats> memoryStatsProperty() {
        return helpPage;
    }

    public final ObservableHolder<Node> focusedNodeProperty() {
        return activeNodeHolder;
    }

    public final ObservableHolder<Tab> focusedTabProperty() {
        return focusedTab;
    }

    public final synchronized void putClusterTree(ClusterContext info, ClusterGroupTreeNode node) {
        Objects.requireNonNull(node);
        clusterTrees.put(info.getParent(), node);
    }

    public final synchronized ClusterGroupTreeNode getClusterTree(ClusterContext cluster) {
        return clusterTrees.get(cluster.getParent());
    }

    private synchronized void removeClusterTree(ClusterContext info) {
        clusterTrees.remove(info);
    }

    public final ReadOnlyObjectProperty<ClusterGroupTreeNode> selectedTreeProperty() {
        return selectedTree.getReadOnlyProperty();
    }

    @Override
    public final void addTask(BackgroundTask<?> task, Task<?> t) {
        taskPairs.addFirst(new Pair<>(task, t));
    }

    public final EasyBinding<Boolean> busyProperty() {
        return anyRunning;
    }

    public final BooleanBinding runningProperty() {
        return hasRunningTasks;
    }

    public final EasyBinding<Double> progressProperty() {
        return averageProgress;
    }

    public final ObservableList<SidePaneItem> getSidePanes() {
        return sidePanes;
    }

    public final ObservableHolder<Node> getActiveNode() {
        return activeNodeHolder;
    }

    public final void clearClusterData(ClusterContext cluster) {
        log.info("Clearing cluster data: {}", cluster.getIdName());
        topicNodeStore.clearTopicNodes(cluster);
        if (!cluster.isClone()) {
            topicNodeStore.clearPartitions(cluster);
        }
        brokerStore.clearBrokers(cluster);
        consumerGroupStore.clearConsumers(cluster);
        schemaStore.clearSchemas(cluster);
        aclStore.clearAcls(cluster);
        connectorStore.clearConnectors(cluster);
        ksqlStore.clearKsqlDbs(cluster);
        removeClusterTree(cluster);
    }

    public final void replaceCluster(ClusterContext oldInfo, ClusterContext newInfo) {
        if (oldInfo == null || newInfo == null) return;
        final int idx = observedClusters.indexOf(oldInfo);
        if (idx >= 0) {
            observedClusters.set(idx, newInfo);
        }
    }

// ------------------ BrokerCache ------------------

    public final ObservableList<BrokerDetails> getBrokers(ClusterContext cluster) {
        return brokerStore.getBrokers(cluster);
    }

    public final void setBrokers(ClusterContext cluster, Collection<BrokerDetails> brokers) {
        brokerStore.storeBrokers(cluster, brokers);
    }

    public final com.brabevex.kafkio.gui.util.ObservableHolder<BrokerDetails> getBrokerHolder(ClusterContext cluster) {
        return brokerStore.getSelectedBroker(cluster);
    }

    public final void selectBroker(ClusterContext cluster, BrokerDetails broker) {
        brokerStore.selectBroker(cluster, broker);
    }

// ------------------ TopicNodeCache ------------------

    public final ObservableList<TopicInfo2> getTopicNodes(ClusterContext cluster) {
        return topicNodeStore.getTopicNodes(cluster);
    }

    public final void setTopicNodes(ClusterContext cluster, List<TopicInfo2> nodes) {
        topicNodeStore.setTopicNodes(cluster, nodes);
    }

    public final ObservableHolder<TopicInfo2> getSelectedTopic(ClusterContext cluster) {
        return topicNodeStore.getTopicNodeHolder(cluster);
    }

    public final void addTopicNode(ClusterContext cluster, TopicInfo2 node) {
        topicNodeStore.addTopicNode(cluster, node);
    }

    public final ObservableList<ClusterRef> getTopicConfigs(ClusterContext cluster, TopicInfo2 node) {
        return topicNodeStore.getPartitions(cluster, node);
    }

    public final void setPartitions(ClusterContext cluster, TopicInfo2 node, List<ClusterRef> partitions) {
        topicNodeStore.setPartitions(cluster, node, partitions);
    }

    public final void removeTopicNode(ClusterContext cluster, TopicInfo2 topic) {
        topicNodeStore.removeTopicNode(cluster, topic);
    }

    public final void removePartitionNode(ClusterContext cluster, TopicInfo2 topic) {
        topicNodeStore.removePartitionNode(cluster, topic);
    }

    public final void removeTopicNodeNamed(ClusterContext cluster, String name) {
        topicNodeStore.removeTopicNodeNamed(cluster, name);
    }

// ------------------ ConsumerCache ------------------

    public final ObservableList<ConsumerGroup> getConsumerGroups(ClusterContext cluster) {
        return consumerGroupStore.getConsumers(cluster);
    }

    public final void setConsumerGroups(ClusterContext cluster, Collection<ConsumerGroup> groups) {
        consumerGroupStore.storeConsumers(cluster, groups);
    }

    public final void updateConsumerGroup(ClusterContext cluster, ConsumerGroup group) {
        consumerGroupStore.updateConsumer(cluster, group);
    }

    public final ObservableHolder<ConsumerGroup> getConsumerGroupHolder(ClusterContext cluster) {
        return consumerGroupStore.getSelectedConsumer(cluster);
    }

    public final void selectConsumerGroup(ClusterContext cluster, ConsumerGroup group) {
        consumerGroupStore.selectConsumer(cluster, group);
    }

// ------------------ AclCache ------------------

    public final void removeAcl(ClusterContext cluster, AclBinding acl) {
        aclStore.removeAcl(cluster, acl);
    }

    public final ObservableList<AclBinding> getAcls(ClusterContext cluster) {
        return aclStore.getAcls(cluster);
    }

    public final void setAcls(ClusterContext cluster, Collection<AclBinding> acls) {
        aclStore.storeAcls(cluster, acls);
    }

    public final ObservableList<AclBinding> getAclsView(ClusterContext cluster) {
        return aclStore.getContextAcls(cluster);
    }

    public final void setAclsList(ClusterContext cluster, List<AclBinding> acls) {
        aclStore.setContextAcls(cluster, acls);
    }

// ------------------ ConnectCache ------------------

    public final ObservableList<ConnectDTO> getConnectors(ClusterContext cluster) {
        return connectorStore.getConnectDtos(cluster);
    }

    public final void setConnectors(ClusterContext clusterInfo, List<ConnectDTO> connectors) {
        connectorStore.setConnectDtos(clusterInfo, connectors);
    }

    @Generated
    public final void setConnectorTasks(ClusterContext clusterInfo, String name, String type, List<TaskDTO> tasks) {
        connectorStore.setTaskDtos(clusterInfo, name, type, tasks);
    }

    @Generated
    public final SimpleListProperty<TaskDTO> connectorTasksProperty(ClusterContext clusterInfo) {
        return connectorStore.getTasksProperty(clusterInfo);
    }

    @Generated
    public final ObjectProperty<Map<String, Object>> connectorConfigProperty(ClusterContext clusterInfo, String name, String type) {
        return connectorStore.getConnectorConfigProperty(clusterInfo, name, type);
    }

    @Generated
    public final void setConnectorConfig(ClusterContext clusterInfo, String name, String type, Map<String, Object> config) {
        connectorStore.setConnectorConfig(clusterInfo, name, type, config);
    }

// ------------------ ConnectCache ------------------

    public final ObservableList<StreamDTO> getConnectorItems(ClusterContext cluster) {
        return connectorStore.getConnectors(cluster);
    }

    public final void setConnectorItems(ClusterContext cluster, Collection<StreamDTO> connectors) {
        connectorStore.storeConnectors(cluster, connectors);
    }

    public final void addConnectorItem(ClusterContext cluster, StreamDTO connector) {
        connectorStore.updateConnector(cluster, connector);
    }

    public final void removeConnectorItem(ClusterContext cluster, StreamDTO connector) {
        connectorStore.removeConnector(cluster, connector);
    }

    @Generated
    public final com.brabevex.kafkio.gui.util.ObservableHolder<StreamDTO> connectorItemHolder(ClusterContext clusterContext) {
        return connectorStore.getSelectedConnectorHolder(clusterContext);
    }

    public final void selectConnectorItem(ClusterContext clusterContext, StreamDTO connectDTO) {
        connectorStore.selectConnector(clusterContext, connectDTO);
    }

// ------------------ SchemaCache ------------------

    public final ObservableList<SchemaRegistryService.VersionedSchema> getLatestSchemas(ClusterContext cluster) {
        return schemaStore.getLatestSchemas(cluster);
    }

    public final void putSchema(ClusterContext cluster, String subject, SchemaRegistryService.VersionedSchema latest) {
        schemaStore.putSchema(cluster, subject, latest);
    }

    public final void removeSubjectSchemas(ClusterContext cluster, String item) {
        schemaStore.removeSubjectSchemas(cluster, item);
    }

    public final void removeSchemaVersion(ClusterContext cluster, String item, Integer offset) {
        schemaStore.removeSchemaVersion(cluster, item, offset);
    }

    public final ObservableList<SchemaRegistryService.VersionedSchema> getAllSchemas(ClusterContext cluster, String item) {
        return schemaStore.getAllSchemas(cluster, item);
    }

    public final void updateLatestSchema(ClusterContext cluster, SchemaRegistryService.VersionedSchema schema, String item) {
        schemaStore.updateLatestSchema(cluster, schema, item);
    }

    public final void setLatestSchemas(ClusterContext cluster, Collection<SchemaRegistryService.VersionedSchema> schemas) {
        schemaStore.storeLatestSchemas(cluster, schemas);
    }

    public final void setSchemas(ClusterContext cluster, Collection<SchemaRegistryService.VersionedSchema> schemas, String item) {
        schemaStore.storeSchemas(cluster, schemas, item);
    }

    public final com.brabevex.kafkio.gui.util.ObservableHolder<SchemaRegistryService.VersionedSchema> getSchemaHolder(ClusterContext clusterContext) {
        return schemaStore.getSelectedSchemaHolder(clusterContext);
    }

    public final void selectSchema(ClusterContext cluster, SchemaRegistryService.VersionedSchema schema) {
        schemaStore.selectSchema(cluster, schema);
    }

// ------------------ KsqlDbCache ------------------

    public final ObservableList<KsqlClusterInfo> getKsqlDbs(ClusterContext cluster) {
        return ksqlStore.getKsqlDbs(cluster);
    }

    public final void setKsqlDbs(ClusterContext cluster, List<KsqlClusterInfo> ksqlDbs) {
        ksqlStore.setKsqlDbs(cluster, ksqlDbs);
    }

}

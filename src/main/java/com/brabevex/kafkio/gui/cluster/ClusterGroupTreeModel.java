/*
 * Keeps a tree of ClusterGroupTreeNode objects in step with the state manager's cluster list. A
 * list listener drops edited clusters and calls syncClusters, which reuses, creates and orders the
 * root's children. Each entry also holds a connect subscription that selects its overview node.
 * Selection changes reach the state manager through activate(), and the filter property yields the
 * child predicate.
 */
package com.brabevex.kafkio.gui.cluster;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterGroup;
import com.brabevex.kafkio.model.cluster.ClusterGroupHierarchyType;
import com.brabevex.kafkio.model.cluster.ClusterGroupTreeNode;

import app.cluster.ClusterSaveAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeTableView;
import javafx.util.Subscription;

import lombok.extern.slf4j.Slf4j;

/**
 * Model of the cluster tree: a hidden root with one cluster node per configured cluster, each with
 * one child per view. Follows the cluster list, selects the overview when a cluster connects and
 * makes the selected node's cluster the active one, also after a disconnect has cleared it.
 */
@Slf4j
public class ClusterGroupTreeModel {

	/** The filter text of the search field and the value the search bar passed. */
	public record Filter(String text, String value) {
	}

	/**
	 * Order of each cluster's child nodes; OVERVIEW must stay first, since createClusterEntry
	 * takes the first child as the overview.
	 */
	private static final List<ClusterGroupHierarchyType> VIEWS = List.of(ClusterGroupHierarchyType.OVERVIEW,
			ClusterGroupHierarchyType.BROKERS, ClusterGroupHierarchyType.TOPICS, ClusterGroupHierarchyType.CONSUMERS,
			ClusterGroupHierarchyType.SCHEMA_REGISTRY, ClusterGroupHierarchyType.KAFKA_CONNECT,
			ClusterGroupHierarchyType.KSQLDB, ClusterGroupHierarchyType.ACL);

	private final KafkIoServices services;
	private final ClusterStateManager stateManager;
	private final ClusterGroupTreeNode rootNode;
	private final ReadOnlyObjectWrapper<ClusterGroupNode> root = new ReadOnlyObjectWrapper<>();
	private final ObjectProperty<ClusterGroupTreeNode> selection = new SimpleObjectProperty<>();
	private final ObjectProperty<Filter> filter = new SimpleObjectProperty<>(new Filter("", ""));
	private final ObservableValue<Predicate<ClusterGroupNode>> childFilter = filter.map(ClusterGroupTreeModel::predicate);
	/** Cluster node and connect subscription per cluster, by identity. */
	private final Map<ClusterContext, ClusterEntry> clusterNodes = new IdentityHashMap<>();

	private record ClusterEntry(ClusterGroupTreeNode node, Subscription connectSubscription) {
	}

	public ClusterGroupTreeModel(KafkIoServices services) {
		this.services = services;
		this.stateManager = services.getStateManager();
		ClusterGroup rootGroup = new ClusterGroup(ClusterGroupHierarchyType.ROOT, null, "", null, null);
		rootGroup.setExpanded(true);
		rootNode = new ClusterGroupTreeNode(rootGroup);

		ObservableList<ClusterContext> clusters = stateManager.getObservedClusters();
		clusters.addListener((ListChangeListener<ClusterContext>) c -> {
			while (c.next()) {
				// an edited cluster is set in place: build its node again for the new name
				if (c.wasReplaced() && c.getRemovedSize() == 1 && c.getAddedSize() == 1) {
					// Dropping matters when the same object is set again: the identity lookup
					// would otherwise reuse the node built with the old name.
					drop(c.getRemoved().getFirst());
				}
			}
			syncClusters();
		});
		syncClusters();
		root.set(new ClusterGroupNode(services, rootNode));

		selection.addListener((obs, old, node) -> activate(node));
		// closing the last tab clears the active cluster: the row still selected makes its cluster active again
		stateManager.getActiveCluster().subscribe(active -> {
			// Only an empty value triggers this; activate() then acts only if the selected node's
			// cluster is still listed.
			if (active.isEmpty()) {
				activate(selection.get());
			}
		});
	}

	private void activate(ClusterGroupTreeNode node) {
		ClusterContext cluster = node == null ? null : node.getGroup().getClusterContext();
		// Skips nodes without a cluster, such as the hidden root, and nodes whose cluster has left
		// the list; the tree is recorded before the cluster becomes active.
		if (cluster != null && stateManager.getObservedClusters().contains(cluster)) {
			stateManager.putClusterTree(cluster, node);
			stateManager.setActiveCluster(cluster);
		}
	}

	public final ReadOnlyObjectProperty<ClusterGroupNode> rootProperty() {
		return root.getReadOnlyProperty();
	}

	public final ObjectProperty<ClusterGroupTreeNode> selectionProperty() {
		return selection;
	}

	public final ObjectProperty<Filter> filterProperty() {
		return filter;
	}

	/** Shows the cluster nodes whose name contains the filter text (any case), and all view nodes. */
	public final ObservableValue<Predicate<ClusterGroupNode>> childFilter() {
		return childFilter;
	}

	/** Moves a cluster in the list (as a permutation, so open tabs stay) and saves the list. */
	public final void moveChild(TreeTableView<?> table, int from, int to) {
		ObservableList<ClusterContext> clusters = stateManager.getObservedClusters();
		List<ClusterContext> order = new ArrayList<>(clusters);
		// For example, [A, B, C] with from 0 and to 2 gives [B, C] and then [B, C, A]; to is an
		// index in the list after the removal.
		order.add(to, order.remove(from));
		// Sorting by the new positions fires a permutation instead of removals and additions, so
		// the list listener drops no entries and syncClusters only reorders children.
		FXCollections.sort(clusters, Comparator.comparingInt(order::indexOf));
		new ClusterSaveAction(table, services).execute();
	}

	private static Predicate<ClusterGroupNode> predicate(Filter f) {
		// A non-null value from the search bar wins over the typed text.
		String text = f.value() != null ? f.value() : f.text();
		String needle = text == null ? "" : text.trim().toLowerCase();
		// View nodes always pass; cluster nodes pass on a case-insensitive substring, e.g. " Prod
		// " becomes "prod" and matches PROD-EU.
		return node -> needle.isEmpty() || !node.getNode().getGroup().getType().isClusterRoot()
				|| node.getName().toLowerCase().contains(needle);
	}

	/** Makes the root's children follow the cluster list, reusing the nodes of clusters still listed. */
	private void syncClusters() {
		ObservableList<ClusterContext> clusters = stateManager.getObservedClusters();
		// The keys are copied because drop removes from the map; clusters no longer listed by
		// identity lose their entry and connect subscription.
		new ArrayList<>(clusterNodes.keySet()).stream()
				.filter(cluster -> clusters.stream().noneMatch(c -> c == cluster))
				.forEach(this::drop);
		List<ClusterGroupTreeNode> wanted = clusters.stream()
				.map(cluster -> clusterNodes.computeIfAbsent(cluster, this::createClusterEntry).node())
				.toList();
		ObservableList<ClusterGroupTreeNode> children = rootNode.getChildren();
		// The nodes of removed clusters leave the tree here, after drop has cancelled their
		// subscriptions.
		children.removeIf(n -> !wanted.contains(n));
		for (int i = 0; i < wanted.size(); i++) {
			if (!children.contains(wanted.get(i))) {
				// Missing nodes go to their target index, clamped to the current size: children
				// [A, C] with wanted [A, B, C] get B at 1.
				children.add(Math.min(i, children.size()), wanted.get(i));
			}
		}
		// Only a reorder of existing nodes can still differ here; the sort then applies it as a
		// permutation.
		if (!children.equals(wanted)) {
			FXCollections.sort(children, Comparator.comparingInt(wanted::indexOf));
		}
	}

	private void drop(ClusterContext cluster) {
		ClusterEntry entry = clusterNodes.remove(cluster);
		if (entry != null) {
			// Stops the old cluster from moving the selection when it connects; the node itself
			// stays until syncClusters removes it from the tree.
			entry.connectSubscription().unsubscribe();
		}
	}

	private ClusterEntry createClusterEntry(ClusterContext cluster) {
		String name = cluster.getClusterProperties().getName();
		ClusterGroupTreeNode clusterNode = new ClusterGroupTreeNode(
				new ClusterGroup(ClusterGroupHierarchyType.CLUSTER_ROOT, cluster, name, "APACHE_KAFKA",
						cluster.getClusterProperties().getBootstrapServers()));
		for (ClusterGroupHierarchyType type : VIEWS) {
			clusterNode.getChildren().add(new ClusterGroupTreeNode(new ClusterGroup(type, cluster, type.getTitle(), null, null)));
		}
		ClusterGroupTreeNode overview = clusterNode.getChildren().getFirst();
		// once connected, the cluster's tab opens on the overview
		Subscription subscription = cluster.successfulConnectProperty().subscribe(connected -> {
			if (connected) {
				selection.set(overview);
			}
		});
		return new ClusterEntry(clusterNode, subscription);
	}
}

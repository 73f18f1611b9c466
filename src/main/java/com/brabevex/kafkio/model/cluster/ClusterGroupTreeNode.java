/*
 * Builds the cluster tree from nodes joined through an observable child list; a listener sets each
 * added child's parent, and that link drives getDistanceFromParent.
 */
package com.brabevex.kafkio.model.cluster;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * A node of the cluster tree: the group it stands for and its child nodes. A node added to another
 * node's children takes that node as its parent.
 */
public final class ClusterGroupTreeNode {

    @Getter
    private final ClusterGroup group;
    @Getter
    private final ObservableList<ClusterGroupTreeNode> children = FXCollections.observableArrayList();
    private ClusterGroupTreeNode parent;

    public ClusterGroupTreeNode(ClusterGroup group) {
        this.group = group;
        // Reacts to every later addition, setAll included, so callers never set parent themselves;
        // the listener looks only at added items.
        children.addListener((ListChangeListener<ClusterGroupTreeNode>) c -> {
            while (c.next()) {
                for (ClusterGroupTreeNode child : c.getAddedSubList()) {
                    child.parent = this;
                }
            }
        });
    }

    public String getName() {
        return group.getName();
    }

    public boolean isRoot() {
        return group.getType() == ClusterGroupHierarchyType.ROOT;
    }

    /** Rows from the parent down to this node: its place among the parent's children, from 1. */
    public int getDistanceFromParent() {
        // indexOf compares by equals, which this class does not override, so it finds this very
        // node. Example: the third child gives 3; a node never added gives 0.
        return parent == null ? 0 : parent.children.indexOf(this) + 1;
    }
}

/*
 * A dialog base class holding the cluster it acts on.
 */
package com.brabevex.kafkio.gui.cluster;

import com.brabevex.kafkio.gui.util.BaseDialog;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import lombok.Getter;

/**
 * A dialog that acts on one cluster; the dialog service marks it with the cluster's color.
 */
public class ClosableClusterDialog<T> extends BaseDialog<T> {

    @Getter
    protected final ClusterContext clusterContext;

    /**
     * Protected, so only subclasses supply the cluster; Lombok adds the getter.
     */
    protected ClosableClusterDialog(ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
    }
}

/*
 * Mutable bean of a version string and the list of cluster contexts; the list starts null.
 */
package com.brabevex.kafkio.model.cluster;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The content of clusters.json: the version that wrote it and the clusters. */
@Getter
@Setter
public class ClustersConfig {
    private String version;
    private List<ClusterContext> clusters;
}

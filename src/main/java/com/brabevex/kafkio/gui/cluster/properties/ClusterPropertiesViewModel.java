package com.brabevex.kafkio.gui.cluster.properties;

import com.brabevex.kafkio.model.cluster.ClusterProperties;

/** The view model of one tab of the cluster properties dialog. */
public interface ClusterPropertiesViewModel {

    /** Fills the fields from the cluster's saved properties. */
    void load();

    /** Writes the fields into the given properties and returns them. */
    ClusterProperties save(ClusterProperties properties);
}

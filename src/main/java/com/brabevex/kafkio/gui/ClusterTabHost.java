package com.brabevex.kafkio.gui;

/**
 * Holds the cluster tabs; closing one may first ask the user.
 */
public interface ClusterTabHost {

    /** @return whether the tab was closed */
    boolean closeTab(ClusterTab clusterTab, boolean askToSave);
}

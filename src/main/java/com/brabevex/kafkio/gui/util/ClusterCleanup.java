/*
 * Static registry that maps cluster ids to cleanup runnables. add appends a step, and remove takes
 * all of a cluster's steps out and runs them in the order they were added.
 */
package com.brabevex.kafkio.gui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cleanup steps kept per cluster id; they run once the cluster's tabs are gone.
 */
public final class ClusterCleanup {

    private static final Map<String, List<Runnable>> STEPS = new ConcurrentHashMap<>();

    private ClusterCleanup() {
    }

    public static void add(String clusterId, Runnable step) {
        STEPS.computeIfAbsent(clusterId, id -> new ArrayList<>()).add(step);
    }

    /** Runs and forgets the steps of the cluster. */
    public static void remove(String clusterId) {
        // The steps are taken out before they run, so a second remove for the same id, or a remove
        // for an unknown id, does nothing.
        List<Runnable> steps = STEPS.remove(clusterId);
        if (steps != null) {
            steps.forEach(Runnable::run);
        }
    }
}

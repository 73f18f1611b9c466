/*
 * Starts a background refresh as soon as it is constructed. Every minute, it snapshots the cluster
 * list, loads metrics for each connected cluster one after another, and posts one event per
 * cluster on the event bus.
 */
package ct.registry;

import com.brabevex.common.util.EventBusUtils;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.ConfigService;
import ct.stats.StatsEvents;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Reloads the statistics of every connected cluster once a minute and posts each result (null
 * when the load failed) as a {@link StatsEvents.StatsUpdatedEvent}, which the health log shows.
 */
@Slf4j
public class ClustersStatisticsScheduler {

    private static final long PERIOD_SECONDS = 60;

    private final ConfigService statisticsService;
    private final ClusterStateManager stateManager;

    public ClustersStatisticsScheduler(ConfigService statisticsService, ClusterStateManager stateManager) {
        this.statisticsService = statisticsService;
        this.stateManager = stateManager;
        // The daemon thread does not keep the JVM alive. With a fixed delay, the next round starts
        // 60 seconds after the previous one ends, so rounds never overlap; the first run comes 60
        // seconds after construction.
        Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("cluster-statistics").daemon().factory())
                .scheduleWithFixedDelay(this::refreshAll, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    private void refreshAll() {
        // Iterating a copy means changes to the cluster list during a round do not affect the
        // loop.
        for (ClusterContext cluster : List.copyOf(stateManager.getClusters())) {
            if (cluster.successfulConnectProperty().get()) {
                ClusterMetrics metrics = null;
                try {
                    // block() waits on this thread, so clusters are loaded one at a time.
                    metrics = statisticsService.getClusterMetrics(cluster).block();
                } catch (RuntimeException e) {
                    log.warn("Could not refresh the statistics of {}", cluster.getIdName(), e);
                }
                EventBusUtils.post(new StatsEvents.StatsUpdatedEvent(metrics));
            }
        }
    }
}

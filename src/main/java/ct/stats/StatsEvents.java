/*
 * Holder for the statistics events on the bus: a value class wraps the metrics of a finished load,
 * which are null when the load failed.
 */
package ct.stats;

import com.brabevex.kafkio.logic.kafka.pt.model.ClusterMetrics;

import lombok.Value;

/**
 * Events about cluster statistics, posted on the application event bus.
 */
public final class StatsEvents {

    private StatsEvents() {
    }

    /** A statistics load finished; the metrics are null when it failed. */
    @Value
    public static class StatsUpdatedEvent {
        ClusterMetrics clusterMetrics;
    }
}

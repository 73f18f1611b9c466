/*
 * Holds the poll wait as a Duration; forCluster builds it from a millisecond count, e.g. 500 gives
 * a 500 ms timeout.
 */
package app.kafka.consume;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.time.Duration;

/**
 * How long one poll of a topic read waits for records.
 */
public record PollConfig(Duration pollTimeout) {

    /**
     * @param pollTimeoutMs the "pollTimeout" setting, in milliseconds
     */
    public static PollConfig forCluster(final ClusterContext cluster, final int pollTimeoutMs) {
        return new PollConfig(Duration.ofMillis(pollTimeoutMs));
    }
}

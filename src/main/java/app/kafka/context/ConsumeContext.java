package app.kafka.context;

import com.brabevex.kafkio.model.cluster.ClusterContext;

/**
 * The cluster and topic a paged topic read belongs to.
 */
public record ConsumeContext(ClusterContext cluster, String topic) {
}

/*
 * Keeps one Kafka Admin client per parent cluster and builds the client Properties that the other
 * registry services reuse for their admin, consumer and producer clients. getClient creates the
 * client lazily, clear closes it and drops it, and properties builds a fresh set on every call.
 */
package app.registry;

import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import app.kafka.KafkaSecurityConfigs;
import app.settings.LayoutSettings;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;

/**
 * One Kafka Admin client per cluster, made on first use from the cluster's bootstrap servers and
 * security settings, and closed by clear. Entries are keyed by the parent's id name, so a cluster's
 * clones share its client.
 */
@Slf4j
public class MetricsService {

    private final Map<String, Admin> clients = new ConcurrentHashMap<>();
    private final LayoutSettings timeouts;

    public MetricsService(final LayoutSettings timeouts) {
        this.timeouts = timeouts;
    }

    public final Admin getClient(final ClusterContext cluster) {
        // computeIfAbsent on the ConcurrentHashMap runs the factory at most once per key, even
        // under concurrent calls. The log names the cluster asked for, which may be a clone.
        return clients.computeIfAbsent(cluster.getParent().getIdName(), _ -> {
            log.info("Creating admin client for cluster {}", cluster.getIdName());
            return Admin.create(properties(cluster.getClusterProperties()));
        });
    }

    /**
     * The connection settings every client of the cluster uses: bootstrap servers, the
     * "requestTimeout" and "apiTimeout" settings and the cluster's security.
     */
    public final Properties properties(final ClusterProperties cluster) {
        // A new Properties object is built on each call, so callers can add their own consumer or
        // producer keys without touching other clients.
        final Properties props = new Properties();
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, cluster.getBootstrapServers());
        props.put(CommonClientConfigs.REQUEST_TIMEOUT_MS_CONFIG, timeouts.getMaxRows());
        props.put(CommonClientConfigs.DEFAULT_API_TIMEOUT_MS_CONFIG, timeouts.getMaxColumns());
        KafkaSecurityConfigs.applySecurity(cluster, props);
        return props;
    }

    public final void clear(final ClusterContext cluster) {
        // The entry is keyed by the parent, so clearing through any clone closes the client that
        // all its clones share. close waits at most 5 seconds.
        final Admin admin = clients.remove(cluster.getParent().getIdName());
        if (admin != null) {
            admin.close(Duration.ofSeconds(5));
        }
    }
}

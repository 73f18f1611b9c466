/*
 * Runs connection checks for Schema Registry, Kafka Connect, ksqlDB and Kafka. Success gives the
 * shared OK result, and any failure becomes an error result through failed(). The registry check
 * runs at once on the caller's thread. The others return a Mono that does nothing until
 * subscribed. They build their client inside the callable, so a client that fails to build also
 * gives an error result.
 */
package app.validation;

import com.brabevex.kafkio.logic.kafka.pt.connect.api.KafkaConnectClientApi;
import com.brabevex.kafkio.logic.kafka.pt.model.ApplicationPropertyValidationDTO;
import com.brabevex.kafkio.model.cluster.ClusterProperties;

import app.registry.MetricsService;
import app.settings.LayoutSettings;
import ct.clusters.RegistryClient;

import io.confluent.ksql.api.client.Client;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;

import reactor.core.publisher.Mono;

/**
 * Connection tests of the cluster dialog: each builds the client from the settings and makes one
 * request with it; a failure comes back as an error result, not as an exception.
 */
public final class ValidationRunner {

    /**
     * The first constructor argument is false only here. It is true for every failure and for a
     * registry that is not in use.
     */
    private static final ApplicationPropertyValidationDTO OK = new ApplicationPropertyValidationDTO(false, null, null);

    private ValidationRunner() {
    }

    /** Schema Registry: lists the subjects. */
    public static ApplicationPropertyValidationDTO run(Callable<RegistryClient> client) {
        try {
            RegistryClient registry = client.call();
            if (registry == null) {
                // A null client means no registry is set up, and this is reported with the flag
                // set.
                return new ApplicationPropertyValidationDTO(true, "Schema Registry is not in use.", null);
            }
            registry.getAllSubjects(false);
            return OK;
        } catch (Exception e) {
            return failed(e);
        }
    }

    /** Kafka Connect: lists the connectors. */
    public static Mono<ApplicationPropertyValidationDTO> runConnect(Callable<KafkaConnectClientApi> client) {
        return Mono.fromCallable(() -> {
            client.call().listConnectors();
            return OK;
        }).onErrorResume(e -> Mono.just(failed(e)));
    }

    /** ksqlDB: reads the server info. */
    public static Mono<ApplicationPropertyValidationDTO> runKsql(Callable<Client> client) {
        // The callable builds the client, fromFuture waits on serverInfo()'s future, and the
        // returned info is discarded.
        return Mono.fromCallable(client)
                .flatMap(ksql -> Mono.fromFuture(ksql.serverInfo()))
                .map(info -> OK)
                .onErrorResume(e -> Mono.just(failed(e)));
    }

    /** Kafka: asks the brokers for the cluster id, with the cluster's security and the timeouts of the preferences. */
    public static Mono<ApplicationPropertyValidationDTO> runKafka(String bootstrapServers, ClusterProperties properties,
                                                                  LayoutSettings timeouts) {
        return Mono.fromCallable(() -> {
            Properties config = new MetricsService(timeouts).properties(properties);
            config.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
            // try-with-resources closes the admin client even when the request fails.
            try (Admin admin = Admin.create(config)) {
                // get() blocks until the brokers answer or the request fails. A failure arrives
                // wrapped in an ExecutionException, which failed() unwraps.
                admin.describeCluster().clusterId().get();
            }
            return OK;
        }).onErrorResume(e -> Mono.just(failed(e)));
    }

    private static ApplicationPropertyValidationDTO failed(Throwable e) {
        // Takes the innermost cause, e.g. the connection error inside an ExecutionException. It
        // uses toString() when that cause has no message, and keeps the full exception as the
        // third argument.
        Throwable cause = ExceptionUtils.getRootCause(e);
        String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return new ApplicationPropertyValidationDTO(true, message, e);
    }
}

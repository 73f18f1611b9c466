/*
 * Builds Kafka ACL bindings and sends them to a cluster through the admin client that
 * adminClients.getClient(cluster) returns, wrapping each admin call's future in a Reactor Mono or
 * Flux. The three role methods collect their bindings into one list with the shared allow helper
 * and pass it to createAcls, so each role is granted by a single create request. Every admin call
 * is lazy: the client is fetched and the request sent only when the returned publisher is
 * subscribed.
 */
package app.acl;

import com.brabevex.kafkio.logic.kafka.pt.model.CreateAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateConsumerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateProducerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateStreamAppAclDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.registry.MetricsService;
import ct.kafka.mapping.AclMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AccessControlEntryFilter;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reads, creates and deletes ACL bindings through the cluster's admin client. The create forms
 * allow the operations a consumer, a producer or a Kafka Streams application needs.
 */
@Slf4j
@RequiredArgsConstructor
public class AclClient {

    /**
     * Supplies the admin client per cluster; each call fetches it anew inside the deferred lambda.
     */
    private final MetricsService adminClients;

    public Flux<AclBinding> describeAcls(ClusterContext cluster, ResourcePatternFilter filter) {
        // Matches any principal, host, operation and permission on the resources the pattern
        // filter selects, then flattens the returned collection into one Flux element per binding.
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster)
                        .describeAcls(new AclBindingFilter(filter, AccessControlEntryFilter.ANY)).values().toCompletionStage())
                .flatMapIterable(acls -> acls);
    }

    public Mono<Void> deleteAcl(ClusterContext cluster, AclBinding acl) {
        // toFilter turns the binding into a filter for that exact binding; then() drops the
        // deletion results, so the Mono only signals completion or the admin error.
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster).deleteAcls(List.of(acl.toFilter())).all().toCompletionStage())
                .then();
    }

    public Mono<Void> createAcls(ClusterContext cluster, List<AclBinding> acls) {
        // Logged when the Mono is assembled, not when the request is sent, so it appears even if
        // the Mono is never subscribed.
        log.info("Creating {} ACL binding(s)", acls.size());
        return Mono.fromCompletionStage(() -> adminClients.getClient(cluster).createAcls(acls).all().toCompletionStage());
    }

    public Mono<Void> createAcl(ClusterContext cluster, CreateAclDTO acl) {
        // Maps the generic form to one binding with AclMapper and sends it as a one-element list.
        return createAcls(cluster, List.of(AclMapper.toAclBinding(acl)));
    }

    /** READ and DESCRIBE on the topics, READ on the consumer groups. */
    public Mono<Void> createConsumerAcl(ClusterContext cluster, CreateConsumerAclDTO dto) {
        List<AclBinding> acls = new ArrayList<>();
        // Named topics get LITERAL patterns and the topic prefix a PREFIXED one; e.g. topics [a,
        // b] plus prefix p give 3 patterns times 2 operations, so 6 topic bindings.
        allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.TOPIC, dto.getTopics(), dto.getTopicsPrefix(),
                AclOperation.READ, AclOperation.DESCRIBE);
        allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.GROUP, dto.getConsumerGroups(), dto.getConsumerGroupsPrefix(),
                AclOperation.READ);
        return createAcls(cluster, acls);
    }

    /** CREATE, WRITE and DESCRIBE on the topics, WRITE and DESCRIBE on the transactional id, and idempotent writes. */
    public Mono<Void> createProducerAcl(ClusterContext cluster, CreateProducerAclDTO dto) {
        List<AclBinding> acls = new ArrayList<>();
        allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.TOPIC, dto.getTopics(), dto.getTopicsPrefix(),
                AclOperation.CREATE, AclOperation.WRITE, AclOperation.DESCRIBE);
        // The single transactional id is wrapped in a list so allow treats it like named
        // resources; a null id leaves only the prefix, if one is set.
        allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.TRANSACTIONAL_ID,
                dto.getTransactionalId() == null ? null : List.of(dto.getTransactionalId()), dto.getTransactionsIdPrefix(),
                AclOperation.WRITE, AclOperation.DESCRIBE);
        // Boolean.TRUE.equals treats a null idempotent flag as false; the cluster resource is
        // addressed by the literal name kafka-cluster.
        if (Boolean.TRUE.equals(dto.getIdempotent())) {
            allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.CLUSTER, List.of("kafka-cluster"), null,
                    AclOperation.IDEMPOTENT_WRITE);
        }
        return createAcls(cluster, acls);
    }

    /**
     * READ on the input topics, WRITE on the output topics, and everything on the topics, groups and
     * transactional ids that start with the application id.
     */
    public Mono<Void> createStreamAppAcl(ClusterContext cluster, CreateStreamAppAclDTO dto) {
        List<AclBinding> acls = new ArrayList<>();
        allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.TOPIC, dto.getTopics(), null, AclOperation.READ);
        allow(acls, dto.getPrincipal(), dto.getHost(), ResourceType.TOPIC, dto.getConsumerGroups(), null, AclOperation.WRITE);
        // The application id becomes a PREFIXED pattern for each of the three resource types with
        // ALL; a null application id adds nothing here, since allow skips a null prefix.
        for (ResourceType type : List.of(ResourceType.TOPIC, ResourceType.GROUP, ResourceType.TRANSACTIONAL_ID)) {
            allow(acls, dto.getPrincipal(), dto.getHost(), type, null, dto.getApplicationId(), AclOperation.ALL);
        }
        return createAcls(cluster, acls);
    }

    /** Adds an ALLOW binding per operation for each named resource (LITERAL) and for the prefix (PREFIXED). */
    private static void allow(List<AclBinding> acls, String principal, String host, ResourceType type,
                              List<String> names, String prefix, AclOperation... operations) {
        // Patterns are collected first so that every operation is crossed with every pattern; with
        // no names and a null prefix nothing is added.
        List<ResourcePattern> patterns = new ArrayList<>();
        if (names != null) {
            names.forEach(name -> patterns.add(new ResourcePattern(type, name, PatternType.LITERAL)));
        }
        if (prefix != null) {
            patterns.add(new ResourcePattern(type, prefix, PatternType.PREFIXED));
        }
        for (ResourcePattern pattern : patterns) {
            for (AclOperation operation : operations) {
                // Principal and host are used as given, and bindings are not checked for
                // duplicates, so a repeated name yields repeated bindings.
                acls.add(new AclBinding(pattern, new AccessControlEntry(principal, host, operation, AclPermissionType.ALLOW)));
            }
        }
    }
}

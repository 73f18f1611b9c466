package app.admin;

import static app.admin.LocalKafka.acls;
import static app.admin.LocalKafka.cluster;
import static app.admin.LocalKafka.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabevex.kafkio.logic.kafka.pt.model.CreateConsumerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateProducerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateStreamAppAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PatternTypeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResourceTypeDTO;
import ct.kafka.mapping.AclMapper;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.common.acl.AclBinding;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ACL jobs through AclService against the local broker (StandardAuthorizer). */
class AclJobsTest {

    final String principal = "User:test-" + UUID.randomUUID();
    final String id = UUID.randomUUID().toString();

    @BeforeAll
    static void setUp() throws Exception {
        LocalKafka.start();
    }

    /** The listed bindings of this test's principal as "TYPE name PATTERN OPERATION PERMISSION". */
    Set<String> listed() throws Exception {
        return mine().stream().map(AclMapper::toDto)
                .map(a -> a.getResourceType() + " " + a.getResourceName().replace(id, "ID") + " " + a.getNamePatternType()
                        + " " + a.getOperation() + " " + a.getPermission())
                .collect(Collectors.toSet());
    }

    List<AclBinding> mine() throws Exception {
        return ok(acls.listAcls(cluster)).stream().filter(b -> b.entry().principal().equals(principal)).toList();
    }

    @Test
    void createListAndDeleteAcls() throws Exception {
        KafkaAclDTO custom = new KafkaAclDTO().resourceType(ResourceTypeDTO.TOPIC).resourceName(id + "-plain")
                .namePatternType(PatternTypeDTO.LITERAL).principal(principal).host("*")
                .operation(KafkaAclDTO.OperationDTO.ALTER).permission(KafkaAclDTO.PermissionTypeDTO.DENY);
        assertTrue(ok(acls.createAcls(cluster, AclMapper.toAclBindings(List.of(custom)))));

        CreateConsumerAclDTO consumer = new CreateConsumerAclDTO();
        consumer.setPrincipal(principal);
        consumer.setHost("*");
        consumer.setTopics(List.of(id + "-in"));
        consumer.setConsumerGroupsPrefix(id + "-group");
        assertTrue(ok(acls.createConsumerAcl(cluster, consumer)));

        // no topic named and no prefix (a blank prefix in the form): no topic binding
        CreateProducerAclDTO producer = new CreateProducerAclDTO();
        producer.setPrincipal(principal);
        producer.setHost("*");
        producer.setTopics(List.of());
        producer.setTransactionsIdPrefix(id + "-tx");
        producer.setIdempotent(true);
        assertTrue(ok(acls.createProducerAcl(cluster, producer)));

        CreateStreamAppAclDTO streams = new CreateStreamAppAclDTO();
        streams.setPrincipal(principal);
        streams.setHost("*");
        streams.setApplicationId(id + "-app");
        streams.setTopics(List.of(id + "-in"));
        streams.setConsumerGroups(List.of(id + "-out"));
        assertTrue(ok(acls.createStreamAppAcl(cluster, streams)));

        Set<String> expected = Set.of(
                "TOPIC ID-plain LITERAL ALTER DENY",
                "TOPIC ID-in LITERAL READ ALLOW", "TOPIC ID-in LITERAL DESCRIBE ALLOW", "GROUP ID-group PREFIXED READ ALLOW",
                "TRANSACTIONAL_ID ID-tx PREFIXED WRITE ALLOW", "TRANSACTIONAL_ID ID-tx PREFIXED DESCRIBE ALLOW",
                "CLUSTER kafka-cluster LITERAL IDEMPOTENT_WRITE ALLOW",
                "TOPIC ID-out LITERAL WRITE ALLOW", "TOPIC ID-app PREFIXED ALL ALLOW", "GROUP ID-app PREFIXED ALL ALLOW",
                "TRANSACTIONAL_ID ID-app PREFIXED ALL ALLOW");
        LocalKafka.eventually(() -> listed().equals(expected));
        LocalKafka.fxSync();
        assertEquals(expected.size(), LocalKafka.view.getAcls(cluster).stream()
                .filter(b -> b.entry().principal().equals(principal)).count());

        assertTrue(ok(acls.deleteAcls(cluster, mine())));
        LocalKafka.eventually(() -> mine().isEmpty());

        // a principal needs its type ("User:")
        KafkaAclDTO bad = new KafkaAclDTO().resourceType(ResourceTypeDTO.TOPIC).resourceName(id)
                .namePatternType(PatternTypeDTO.LITERAL).principal("nobody").host("*")
                .operation(KafkaAclDTO.OperationDTO.READ).permission(KafkaAclDTO.PermissionTypeDTO.ALLOW);
        assertFalse(acls.createAcls(cluster, AclMapper.toAclBindings(List.of(bad))).isSuccess());
    }
}

/*
 * Starts the shared local broker once through LocalKafka, then maps one binding through AclMapper
 * and sends it to AclService. The principal lacks its type prefix, so the broker refuses it. A
 * random resource name keeps runs from touching each other's bindings.
 */
package app.admin;

import static app.admin.LocalKafka.acls;
import static app.admin.LocalKafka.cluster;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PatternTypeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResourceTypeDTO;
import ct.kafka.mapping.AclMapper;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ACL jobs through AclService against the local broker (StandardAuthorizer): only a create the broker
 * refuses, whose error path AclViewTest does not reach (it lists, creates each form's bindings and deletes).
 */
class AclJobsTest {

    @BeforeAll
    static void setUp() throws Exception {
        LocalKafka.start();
    }

    @Test
    void aBindingTheBrokerRefusesFailsTheCreate() {
        // a principal needs its type ("User:")
        KafkaAclDTO bad = new KafkaAclDTO().resourceType(ResourceTypeDTO.TOPIC).resourceName(UUID.randomUUID().toString())
                .namePatternType(PatternTypeDTO.LITERAL).principal("nobody").host("*")
                .operation(KafkaAclDTO.OperationDTO.READ).permission(KafkaAclDTO.PermissionTypeDTO.ALLOW);
        // The refusal must come back as a failed Result, not as a thrown exception.
        assertFalse(acls.createAcls(cluster, AclMapper.toAclBindings(List.of(bad))).isSuccess());
    }
}

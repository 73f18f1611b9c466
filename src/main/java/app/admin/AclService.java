package app.admin;

import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateConsumerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateProducerAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.CreateStreamAppAclDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.acl.AclClient;
import app.registry.BrokerDiskService;
import app.result.Result;

import java.util.Collections;
import java.util.List;

import javafx.application.Platform;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePatternFilter;
import org.apache.kafka.common.resource.ResourceType;

/**
 * Kafka ACL manager.
 */
@Slf4j
@RequiredArgsConstructor
public class AclService {

  private final BrokerDiskService adminClient;

  private final AclClient aclClient;

  private final ClusterStateManager view;

  /**
   * List all ACLs bindings.
   *
   * @return List with ACL bindings.
   */
  public Result<List<AclBinding>> listAcls(ClusterContext context) {
    try {
      // Matches every binding on the cluster: any resource type, any name (null) and any pattern
      // type.
      final var filter = new ResourcePatternFilter(ResourceType.ANY, null, PatternType.ANY);
      // Blocks the calling thread until all bindings arrive; with no bindings, acls is an empty
      // list rather than null, so both the view and the Result always get a list.
      final var acls = aclClient.describeAcls(context, filter)
          .collectList()
          .defaultIfEmpty(Collections.emptyList())
          .block();

      // Modify the the model from the JavaFX application thread
      Platform.runLater(() -> view.setAcls(context, acls));

      return new Result<>(acls);

    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not get ACLs", e));
    }
  }

  /**
   * Delete an ACL entry.
   *
   * @param acls ACL entries to delete.
   * @return Success/error.
   */
  public Result<Boolean> deleteAcls(ClusterContext context, List<AclBinding> acls) {
    try {
      // Bindings are deleted one at a time. An exception stops the loop, so bindings before the
      // failing one are already deleted while the Result reports an error.
      for (final AclBinding acl : acls) {
        aclClient.deleteAcl(context, acl).block();

        // Modify the the model from the JavaFX application thread
        Platform.runLater(() -> view.removeAcl(context, acl));
      }

      return new Result<>(true);
    } catch (Exception e) {
      return new Result<>(new KafkaException("Could not delete ACL entry", e));
    }
  }

  /**
   * Create ACLs.
   *
   * @param context Cluster context.
   * @param aclDefinitions ACL entries to create.
   * @return Success/error.
   */
  public Result<Boolean> createAcls(ClusterContext context, List<AclBinding> aclDefinitions) {
    try {
      // Blocks until the whole batch call completes; any failure makes the Result an error for the
      // entire list.
      aclClient.createAcls(context, aclDefinitions).block();
      return new Result<>(true);
    } catch (Exception e) {
      return aclCreateError(e);
    }
  }

  /**
   * Create an ACL for consumer group.
   *
   * @param context Cluster context.
   * @param dto ACL consumer wizard DTO.
   * @return Success/error.
   */
  public Result<Boolean> createConsumerAcl(ClusterContext context, CreateConsumerAclDTO dto) {
    try {
      aclClient.createConsumerAcl(context, dto).block();
      return new Result<>(true);
    } catch (Exception e) {
      return aclCreateError(e);
    }
  }

  /**
   * Create an ACL for producer group.
   *
   * @param context Cluster context.
   * @param dto ACL producer wizard DTO.
   * @return Success/error.
   */
  public Result<Boolean> createProducerAcl(ClusterContext context, CreateProducerAclDTO dto) {
    try {
      aclClient.createProducerAcl(context, dto).block();
      return new Result<>(true);
    } catch (Exception e) {
      return aclCreateError(e);
    }
  }

  /**
   * Create the ACLs of a Kafka Streams application.
   *
   * @param context Cluster context.
   * @param dto ACL stream application wizard DTO.
   * @return Success/error.
   */
  public Result<Boolean> createStreamAppAcl(ClusterContext context, CreateStreamAppAclDTO dto) {
    try {
      aclClient.createStreamAppAcl(context, dto).block();
      return new Result<>(true);
    } catch (Exception e) {
      return aclCreateError(e);
    }
  }

  /**
   * Create an ACL.
   *
   * @param context Cluster context.
   * @param acl ACL DTO.
   * @return Success/error.
   */
  public Result<Boolean> createAcl(ClusterContext context, CreateAclDTO acl) {
    try {
      aclClient.createAcl(context, acl).block();
      return new Result<>(true);
    } catch (Exception e) {
      return aclCreateError(e);
    }
  }

  /**
   * Shared by every create method so that each create failure carries the same message, with the
   * cause attached.
   */
  private static Result<Boolean> aclCreateError(Exception e) {
    return new Result<>(new KafkaException("Could not create ACL(s)", e));
  }

}

/*
 * Converts between Kafka admin ACL bindings and the API's ACL DTOs in both directions. Most enum
 * conversions go by constant name through valueOf or fromValue, so they rely on both sides using
 * the same names. Only operations and resource types headed into DTOs use explicit switches, and
 * those switches reject the filter-only ANY value.
 */
package ct.kafka.mapping;

import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO.OperationDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PatternTypeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResourceTypeDTO;

import java.util.List;

import org.apache.kafka.common.acl.AccessControlEntry;
import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourcePattern;
import org.apache.kafka.common.resource.ResourceType;

public interface AclMapper {
  /**
   * Each concrete operation maps to the DTO constant of the same name. ANY is refused with
   * IllegalArgumentException, because it belongs only in filters.
   */
  static OperationDTO toDtoOperation(AclOperation operation) {
    return switch (operation) {
      case READ -> OperationDTO.READ;
      case WRITE -> OperationDTO.WRITE;
      case CREATE -> OperationDTO.CREATE;
      case DELETE -> OperationDTO.DELETE;
      case ALTER -> OperationDTO.ALTER;
      case DESCRIBE -> OperationDTO.DESCRIBE;
      case CLUSTER_ACTION -> OperationDTO.CLUSTER_ACTION;
      case DESCRIBE_CONFIGS -> OperationDTO.DESCRIBE_CONFIGS;
      case ALTER_CONFIGS -> OperationDTO.ALTER_CONFIGS;
      case IDEMPOTENT_WRITE -> OperationDTO.IDEMPOTENT_WRITE;
      case CREATE_TOKENS -> OperationDTO.CREATE_TOKENS;
      case DESCRIBE_TOKENS -> OperationDTO.DESCRIBE_TOKENS;
      case ALL -> OperationDTO.ALL;
      case TWO_PHASE_COMMIT -> OperationDTO.TWO_PHASE_COMMIT;
      case UNKNOWN -> OperationDTO.UNKNOWN;
      case ANY -> throw new IllegalArgumentException("ANY operation can be only part of filter");
    };
  }

  /**
   * Works the same way as toDtoOperation: ANY is refused, while UNKNOWN passes through as the
   * DTO's UNKNOWN.
   */
  static ResourceTypeDTO toDtoResourceType(ResourceType type) {
    return switch (type) {
      case TOPIC -> ResourceTypeDTO.TOPIC;
      case GROUP -> ResourceTypeDTO.GROUP;
      case CLUSTER -> ResourceTypeDTO.CLUSTER;
      case TRANSACTIONAL_ID -> ResourceTypeDTO.TRANSACTIONAL_ID;
      case DELEGATION_TOKEN -> ResourceTypeDTO.DELEGATION_TOKEN;
      case USER -> ResourceTypeDTO.USER;
      case ANY -> throw new IllegalArgumentException("ANY type can be only part of filter");
      case UNKNOWN -> ResourceTypeDTO.UNKNOWN;
    };
  }

  /**
   * Lookup is by name, so a DTO constant with no ResourceType of the same name makes valueOf throw
   * IllegalArgumentException.
   */
  static ResourceType fromDtoResourceType(ResourceTypeDTO type) {
    return ResourceType.valueOf(type.name());
  }

  static PatternType fromDtoPatternType(PatternTypeDTO type) {
    return PatternType.valueOf(type.name());
  }


  /**
   * Converts in list order; one invalid entry throws and aborts the whole conversion. The list
   * returned by Stream.toList is unmodifiable.
   */
  static List<AclBinding> toAclBindings(List<KafkaAclDTO> bindings) {
    return bindings.stream().map(AclMapper::toAclBinding).toList();
  }

  /**
   * Builds a resource pattern and an access control entry from the DTO. Operation and permission
   * are mapped by constant name, so the DTO names must match the Kafka enum names exactly.
   */
  static AclBinding toAclBinding(KafkaAclDTO binding) {
    return new AclBinding(
        new ResourcePattern(
            fromDtoResourceType(binding.getResourceType()),
            binding.getResourceName(),
            fromDtoPatternType(binding.getNamePatternType())
        ),
        new AccessControlEntry(
            binding.getPrincipal(),
            binding.getHost(),
            AclOperation.valueOf(binding.getOperation().name()),
            AclPermissionType.valueOf(binding.getPermission().name())
        ));
  }

  static KafkaAclDTO toDto(AclBinding binding) {
    var pattern = binding.pattern();
    // Principal, host, operation and permission are read from the binding's filter view rather
    // than from its entry directly.
    var entry = binding.toFilter().entryFilter();
    return new KafkaAclDTO()
        .resourceType(toDtoResourceType(pattern.resourceType()))
        .resourceName(pattern.name())
        .namePatternType(PatternTypeDTO.fromValue(pattern.patternType().name()))
        .principal(entry.principal())
        .host(entry.host())
        .operation(toDtoOperation(entry.operation()))
        .permission(KafkaAclDTO.PermissionTypeDTO.fromValue(entry.permissionType().name()));
  }
}

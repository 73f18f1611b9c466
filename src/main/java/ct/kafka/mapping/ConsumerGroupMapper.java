/*
 * Maps consumer group data into API DTOs at two levels of detail. fillGroupFields copies the
 * shared summary fields, member count, topic count and total lag onto either DTO type.
 * toGroupDescriptionWithOffsets then adds per-partition rows merged from offsets and member
 * assignments. toMemberDescription copies an already built member DTO into a group DTO, and both
 * paths share the state and coordinator helpers.
 */
package ct.kafka.mapping;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroup;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupMemberDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupStateDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.NodeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.ConsumerGroupState;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;

public final class ConsumerGroupMapper {
  /**
   * Gives the summary only, with no generation and no partition list.
   */
  public static ConsumerGroupBaseDTO toGroupDescription(ConsumerGroup description) {
    return fillGroupFields(description, new ConsumerGroupBaseDTO());
  }

  public static ConsumerGroupBaseDTO toMemberDescription(ConsumerGroupMemberDTO description) {
    ConsumerGroupBaseDTO result = new ConsumerGroupDTO();
    // The copy always carries version 1 and leaves authorized operations, topic count and
    // partitions unset.
    result.setVersion(1);
    result.setGroupId(description.getGroupId());
    result.setMembersCount(description.getMembersCount());
    result.setPartitionAssignor(description.getPartitionAssignor());
    result.setSimpleConsumerGroup(description.isSimpleConsumerGroup());
    result.setGroupType(description.getGroupType());
    result.setState(toStateDto(description.getState()));
    result.setLag(description.getLag());
    Optional.ofNullable(description.getCoordinator()).ifPresent(node -> result.setCoordinator(toNodeDto(node)));
    return result;
  }

  public static ConsumerGroupDTO toGroupDescriptionWithOffsets(ConsumerGroup description) {
    var result = fillGroupFields(description, new ConsumerGroupDTO());
    Optional.ofNullable(description.getGeneration()).ifPresent(epoch -> result.setGeneration(new ConsumerGroupDTO.Generation(epoch)));
    // Stays null when the group has neither offsets nor members, so the partitions field is then
    // null rather than an empty list.
    Map<TopicPartition, PartitionInfo2> partitionInfoMap = null;
    if (description.getOffsets() != null) {
      partitionInfoMap = new HashMap<>();

      for (var entry : description.getOffsets().entrySet()) {
        var dto = new PartitionInfo2();
        dto.setTopic(entry.getKey().topic());
        dto.setPartition(entry.getKey().partition());
        dto.setOffset(entry.getValue());

        // Lag is the committed value minus the offsets value when the partition has a committed
        // value. For example, offset 100 and committed 120 give lag 20, while a partition missing
        // from committed offsets gets committed 0 and lag 0.
        var commitedOffset = Optional.ofNullable(description.getCommittedOffsets()).map(el -> el.get(entry.getKey()));
        var lag = commitedOffset.map(aLong -> aLong - entry.getValue()).orElse(0L);

        dto.setCommittedOffset(commitedOffset.orElse(0L));
        dto.setLag(lag);
        partitionInfoMap.put(entry.getKey(), dto);
      }
    }

    if (description.getMembers() != null) {
      if (partitionInfoMap == null) {
        partitionInfoMap = new HashMap<>();
      }

      for (var assignment : description.getMembers()) {
        for (var partition : assignment.getPartitions()) {
          // A partition assigned to a member but absent from offsets gets a fresh row with only
          // topic and partition, so its offset, committed offset and lag stay unset.
          var dto = partitionInfoMap.computeIfAbsent(partition, el -> new PartitionInfo2()
              .topic(el.topic())
              .partition(el.partition())
          );
          // If two members list the same partition, the later member's host, consumer id and
          // client id replace the earlier ones.
          dto.setHost(assignment.getHost());
          dto.setConsumerId(assignment.getConsumerId());
          dto.setClientId(assignment.getClientId());

          partitionInfoMap.put(partition, dto);
        }
      }
    }

    result.setPartitions(partitionInfoMap == null ? null : new ArrayList<>(partitionInfoMap.values()));
    return result;
  }

  /**
   * Generic so that the base DTO and the offsets DTO share one fill routine and each gets back its
   * own type.
   */
  private static <T extends ConsumerGroupBaseDTO> T fillGroupFields(ConsumerGroup description, T result) {
    result.setGroupId(description.getGroupId());
    // A null member list gives a null count, not zero.
    result.setMembersCount(description.getMembers() != null ? description.getMembers().size() : null);
    result.setPartitionAssignor(description.getPartitionAssignor());
    result.setGroupType(description.getGroupType());
    result.setSimpleConsumerGroup(description.isSimpleConsumerGroup());
    Optional.ofNullable(description.getState()).ifPresent(state -> result.setState(toStateDto(state)));
    Optional.ofNullable(description.getCoordinator()).ifPresent(node -> result.setCoordinator(toNodeDto(node)));
    result.setAuthorizedOperations(description.getAuthorizedOperations());
    // Topics with offsets or assigned members; lag summed as in toGroupDescriptionWithOffsets.
    if (description.getOffsets() != null) {
      // Set only when offsets exist: topic count covers topics with offsets plus topics assigned
      // to members, each counted once. For example, offsets on t1 and members on t1 and t2 give 2.
      var topics = new HashSet<String>();
      description.getOffsets().keySet().forEach(tp -> topics.add(tp.topic()));
      Optional.ofNullable(description.getMembers())
          .ifPresent(members -> members.forEach(m -> m.getPartitions().forEach(tp -> topics.add(tp.topic()))));
      result.setTopicCount(topics.size());
      // Total lag sums the same per-partition difference as the offsets mapping. For example,
      // committed 10 and 5 against offsets 7 and 5 give 3 plus 0, for a total of 3.
      result.setLag(description.getOffsets().entrySet().stream()
          .mapToLong(e -> Optional.ofNullable(description.getCommittedOffsets()).map(c -> c.get(e.getKey()))
              .map(end -> end - e.getValue()).orElse(0L))
          .sum());
    }
    return result;
  }

  private static NodeDTO toNodeDto(Node node) {
    return new NodeDTO()
        .host(node.host())
        .id(node.id())
        .port(node.port());
  }

  private static ConsumerGroupStateDTO toStateDto(ConsumerGroupState state) {
    // Any state without its own case maps to UNKNOWN; where the default sits among the cases does
    // not change matching.
    return switch (state) {
      case EMPTY -> ConsumerGroupStateDTO.EMPTY;
      case DEAD -> ConsumerGroupStateDTO.DEAD;
      default -> ConsumerGroupStateDTO.UNKNOWN;
      case STABLE -> ConsumerGroupStateDTO.STABLE;
      case PREPARING_REBALANCE -> ConsumerGroupStateDTO.PREPARING_REBALANCE;
      case COMPLETING_REBALANCE -> ConsumerGroupStateDTO.COMPLETING_REBALANCE;
    };
  }
}

/*
 * Adds per-partition rows and the generation to the base summary; equals and hashCode also take
 * the base fields into account.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Value;

@Data
@EqualsAndHashCode(callSuper = true)
public class ConsumerGroupDTO extends ConsumerGroupBaseDTO {
    private List<PartitionInfo2> partitions;
    private Generation generation;

    /**
     * Null when no coordinator is set.
     */
    public Integer getCoordinatorId() {
        return getCoordinator() != null ? getCoordinator().getId() : null;
    }

    /** Sum of the partition lags; null while the partitions are unknown. */
    public Long getTotalLag() {
        // Partitions with an unknown lag are skipped, so lags 5, null and 7 sum to 12, and an
        // empty list gives 0.
        return partitions == null ? null
                : partitions.stream().map(PartitionInfo2::getLag).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
    }

    @Value
    public static class Generation {
        Integer number;
    }
}

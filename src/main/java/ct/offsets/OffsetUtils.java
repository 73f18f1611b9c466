/*
 * Totals the messages held by a set of partitions from their offset ranges.
 */
package ct.offsets;

import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;

import java.util.Collection;

/**
 * Message counts from partition offsets.
 */
public final class OffsetUtils {

    private OffsetUtils() {
    }

    /**
     * The sum over the partitions of next offset minus first offset; a partition without both
     * offsets counts 0.
     */
    public static long countMessages(Collection<PartitionInfo3> partitions) {
        long total = 0;
        for (PartitionInfo3 partition : partitions) {
            if (partition.getFirstOffset() != null && partition.getNextOffset() != null) {
                // For example, first 100 and next 250 add 150; a next offset below the first adds
                // 0 instead of lowering the total.
                total += Math.max(0, partition.getNextOffset() - partition.getFirstOffset());
            }
        }
        return total;
    }
}

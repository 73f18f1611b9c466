/*
 * Pairs a broker's segment byte size and segment count as one disk-usage cell value; ordering uses
 * only the size, so equal sizes with different counts compare as 0.
 */
package com.brabevex.kafkio.gui.cluster.broker.table;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public final class SegmentUsage implements Comparable<SegmentUsage> {
    private @Getter final Long segmentSize;
    private @Getter final Integer segmentCount;

    @Override
    public int compareTo(SegmentUsage segmentUsage) {
        // Unknown sizes sort before known ones
        return Comparator.<Long>nullsFirst(Long::compare).compare(this.segmentSize, segmentUsage.segmentSize);
    }
}

/*
 * Only brokerId is fixed at construction; Lombok's @Data gives setters for the two sizes.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Data;

/**
 * Size and number of the partition logs a broker keeps; both stay null while unknown.
 */
@Data
public class BrokerDiskUsageDTO {
    private final Integer brokerId;
    private Long segmentSize;
    private Integer segmentCount;
}

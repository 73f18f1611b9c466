/*
 * Wraps the per-broker disk usage rows in one immutable value.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Value;

@Value
public class DiskUsageResponse {
    List<BrokerDiskUsageDTO> brokerDiskUsages;
}

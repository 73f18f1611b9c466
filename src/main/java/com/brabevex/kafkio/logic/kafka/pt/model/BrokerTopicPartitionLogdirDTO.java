/*
 * One partition replica on a broker, with its size and offset lag.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Data;

@Data
public class BrokerTopicPartitionLogdirDTO {
    private Integer broker;
    private Integer partition;
    private Long size;
    private Long offsetLag;
}

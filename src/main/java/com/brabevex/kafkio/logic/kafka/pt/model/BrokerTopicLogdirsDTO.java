/*
 * One topic inside a log dir, with the partitions stored there.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Data;

@Data
public class BrokerTopicLogdirsDTO {
    private String name;
    private List<BrokerTopicPartitionLogdirDTO> partitions;
}

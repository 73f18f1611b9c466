/*
 * A mutable holder with Lombok getters and setters; error stays null when the dir has no error.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import java.util.List;

import lombok.Data;

/** One log dir of a broker: its path, its error if it failed, and the topics stored in it. */
@Data
public class BrokerLogdirDTO {
    private String name;
    private String error;
    private List<BrokerTopicLogdirsDTO> topics;
}

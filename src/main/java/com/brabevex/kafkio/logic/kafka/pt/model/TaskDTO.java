/*
 * Immutable task with an id made of the connector name and the task number.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** One task of a connector; status is null while Kafka Connect reports none. */
@Value
public class TaskDTO {
    TaskIdDTO id;
    TaskStatusDTO status;

    @Value
    public static class TaskIdDTO {
        String connector;
        Integer task;
    }
}

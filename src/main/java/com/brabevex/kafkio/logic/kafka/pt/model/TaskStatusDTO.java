/*
 * Immutable task status; the trace is text, not an exception object.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Value;

/** State of one task, the worker running it and the stack trace of its failure (if any). */
@Value
public class TaskStatusDTO {
    TaskState state;
    String workerId;
    String trace;
}

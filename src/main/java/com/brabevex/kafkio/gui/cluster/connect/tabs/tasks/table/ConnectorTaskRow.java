/*
 * One task of a connector as a table row, built as an immutable value, with a single flat string
 * for the filter box. @Value makes both fields private, final and exposed through getters, and
 * gives equals and hashCode over both fields.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table;

import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskStatusDTO;

import java.util.Objects;

import lombok.Value;

/**
 * One row of the tasks table: a task of the selected connector.
 */
@Value
public class ConnectorTaskRow {
    StreamDTO connector;
    TaskDTO task;

    /** Task number, state, worker and trace, as the filter box matches them. */
    public String getFilterText() {
        TaskStatusDTO status = task.getStatus();
        // Number and state are joined with no space: task 3, state RUNNING, worker w1 and no trace
        // give "3RUNNING w1 ", and a task with no status gives just "3".
        return task.getId().getTask() + (status == null ? ""
                : status.getState() + " " + status.getWorkerId() + " " + Objects.toString(status.getTrace(), ""));
    }
}

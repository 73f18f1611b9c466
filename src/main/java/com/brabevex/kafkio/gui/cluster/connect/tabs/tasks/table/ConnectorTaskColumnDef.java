/*
 * Defines the fixed set of task-table columns, each with a lookup key and a display caption, and
 * wraps one column in a ValueWrapper so column-building code can carry it around. Captions are
 * translated when the enum constants are initialised, and RESTART reuses the restart-task menu
 * action's text. fromString maps a key back to its constant.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table;

import app.menu.MenuAction;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.common.ValueWrapper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorTaskColumnDef extends ValueWrapper<ConnectorTaskColumnDef.ConnectorTaskColumn> {

    public ConnectorTaskColumnDef(ConnectorTaskColumn column) {
        super(column);
    }

    /**
     * Declaration order is the left-to-right column order, because ConnectorTaskColumns iterates
     * values().
     */
    public static enum ConnectorTaskColumn implements DisplayableEnum {
        EXPANSION("expansion", Messages.translate("Expansion")),
        TASK_ID("task_id", Messages.translate("Task ID")),
        STATE("state", Messages.translate("State")),
        WORKER("worker", Messages.translate("Worker")),
        ERROR("error", Messages.translate("Error")),
        RESTART("restart", MenuAction.CONNECTOR_RESTART_TASK.getText());

        private final String name;
        private final String displayName;

        /**
         * Uses the key as its own caption; none of the six constants uses this constructor.
         */
        ConnectorTaskColumn(String name) {
            this.name = name;
            this.displayName = name;
        }

        ConnectorTaskColumn(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }


        /**
         * Linear, case-sensitive match on the key. For example "task_id" gives TASK_ID, while
         * "Task ID" or null matches nothing and throws IllegalArgumentException.
         */
        public static ConnectorTaskColumn fromString(String colName) {
            for (ConnectorTaskColumn col : values()) {
                if (col.getName().equals(colName)) return col;
            }
            throw new IllegalArgumentException(colName);
        }

        public final String getName() {
            return name;
        }


        @Override
        public final String getDisplayName() {
            return displayName;
        }
    }


}

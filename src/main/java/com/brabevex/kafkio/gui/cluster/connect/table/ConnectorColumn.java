/*
 * Lists the connectors table columns as enum constants with labels that Messages.get resolves
 * once, when the enum class loads. A ConnectorColumn wraps one constant and takes its title from
 * it.
 */
package com.brabevex.kafkio.gui.cluster.connect.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the connectors table; ConnectorsTable makes one per Type, in declaration order.
 */
@Getter
public class ConnectorColumn {

    private final Type type;

    public ConnectorColumn(Type type) {
        this.type = type;
    }

    /**
     * Same text as the type's display name, so header and any other use of the label always agree.
     */
    public String getTitle() {
        return type.getDisplayName();
    }

    /**
     * The three task counts come before TOTAL_TASKS, and REFRESH is last, so the refresh column
     * sits at the right edge.
     */
    public enum Type implements DisplayableEnum {
        NAME(Messages.get("Name")),
        CONNECT_CLUSTER(Messages.get("Connect Cluster")),
        TYPE(Messages.get("Type")),
        PLUGIN(Messages.get("Plugin")),
        TOPICS(Messages.get("Topics")),
        STATUS(Messages.get("Status")),
        RUNNING_TASKS(Messages.get("Running Tasks")),
        PAUSED_TASKS(Messages.get("Paused Tasks")),
        FAILED_TASKS(Messages.get("Failed Tasks")),
        TOTAL_TASKS(Messages.get("Total Tasks")),
        REFRESH(Messages.get("Refresh"));

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}

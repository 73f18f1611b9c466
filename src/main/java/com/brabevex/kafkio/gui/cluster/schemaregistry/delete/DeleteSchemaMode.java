/*
 * Immutable result of the delete dialog: all fields are private and final with getters, and
 * equality compares values.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.delete;

import lombok.Value;

/**
 * What the delete dialog was closed with: cancel, or delete the subject, its latest version or one
 * version, soft or permanently.
 */
@Value
public class DeleteSchemaMode {

    Choice choice;
    /**
     * Left null when the dialog was cancelled.
     */
    Mode mode;
    boolean permanent;
    /** The version to delete in VERSION mode, else null. */
    Integer version;

    public enum Choice {
        CANCEL, DELETE
    }

    public enum Mode {
        ALL, LATEST, VERSION
    }
}

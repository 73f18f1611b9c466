/*
 * Holds only the services given at construction, because the window's schema does not change.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.popup;

import com.brabevex.kafkio.gui.KafkIoServices;

/**
 * View model of the schema window; the window shows a fixed schema, so it holds only the services.
 */
public class SchemaWindowModel {

    private final KafkIoServices services;

    public SchemaWindowModel(KafkIoServices services) {
        this.services = services;
    }
}

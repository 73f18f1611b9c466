/*
 * Mutable Lombok bean of one cluster's settings; name and servers start null, while the nested
 * setting objects are created with the instance.
 */
package com.brabevex.kafkio.model.cluster;

import lombok.Getter;
import lombok.Setter;

/**
 * The saved settings of one cluster. Every part starts non-null, because the settings panels write
 * into them without checks.
 */
@Getter
@Setter
public class ClusterProperties {
    private String name;
    private String bootstrapServers;
    /** Hex colour such as "#ff0000", or null for none. */
    private String color;
    /**
     * The Lombok setters can still replace these objects.
     */
    private ClusterSecurity security = new ClusterSecurity();
    private SchemaRegistrySecurity confluentSchemaRegistrySecurity = new SchemaRegistrySecurity();
    private Connect connect = new Connect();
    private Ksqldb ksqlDb = new Ksqldb();
    private Favourites favourites = new Favourites();
}

/*
 * Holds a server name and version fixed at construction; the constructor checks neither, so either
 * may be null.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Getter;

/** A configured ksqlDB server and the version it reports. */
@Getter
public class KsqlClusterInfo {
    private final String name;
    private final String version;

    public KsqlClusterInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }
}

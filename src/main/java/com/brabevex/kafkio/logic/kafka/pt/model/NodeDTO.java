/*
 * A broker's id, host and port; the fluent setters return this so calls chain, alongside Lombok's
 * plain setters.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Data;

@Data
public class NodeDTO {
    private Integer id;
    private String host;
    private Integer port;

    public NodeDTO id(Integer id) {
        this.id = id;
        return this;
    }

    public NodeDTO host(String host) {
        this.host = host;
        return this;
    }

    public NodeDTO port(Integer port) {
        this.port = port;
        return this;
    }
}

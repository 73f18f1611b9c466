/*
 * Schema kinds whose Lombok getValue text always equals the constant's name.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Getter;

@Getter
public enum SchemaType {
    AVRO("AVRO"),
    JSON("JSON"),
    PROTOBUF("PROTOBUF");

    private final String value;

    SchemaType(String value) {
        this.value = value;
    }
}

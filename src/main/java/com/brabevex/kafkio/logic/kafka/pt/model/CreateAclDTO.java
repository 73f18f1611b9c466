package com.brabevex.kafkio.logic.kafka.pt.model;

/** One binding to create, given field by field. */
public class CreateAclDTO extends KafkaAclDTO {
}

/*
 * An unchecked exception with one fixed message, so callers need not declare it and cannot add
 * detail to it.
 */
package com.brabevex.kafkio.logic.kafka.pt.exception;

/** The registry refused a schema as incompatible with the subject's earlier versions. */
public class SchemaCompatibilityException extends RuntimeException {
    public SchemaCompatibilityException() {
        super("The schema is incompatible with an earlier schema of the subject");
    }
}

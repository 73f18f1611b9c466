/*
 * A mutable binding with Lombok setters and fluent setters that return this, so a binding can be
 * filled in one chain, such as new KafkaAclDTO().principal("User:a").operation(OperationDTO.READ).
 * CreateAclDTO extends it.
 */
package com.brabevex.kafkio.logic.kafka.pt.model;

import lombok.Data;

/** One ACL binding: who may (or may not) do what on which resources from which host. */
@Data
public class KafkaAclDTO {
    private ResourceTypeDTO resourceType;
    private String resourceName;
    private PatternTypeDTO namePatternType;
    private String principal;
    private String host;
    private OperationDTO operation;
    private PermissionTypeDTO permission;

    /**
     * Each fluent setter returns the type KafkaAclDTO, so a chain started on a CreateAclDTO
     * continues as the base type.
     */
    public KafkaAclDTO resourceType(ResourceTypeDTO resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public KafkaAclDTO resourceName(String resourceName) {
        this.resourceName = resourceName;
        return this;
    }

    public KafkaAclDTO namePatternType(PatternTypeDTO namePatternType) {
        this.namePatternType = namePatternType;
        return this;
    }

    public KafkaAclDTO principal(String principal) {
        this.principal = principal;
        return this;
    }

    public KafkaAclDTO host(String host) {
        this.host = host;
        return this;
    }

    public KafkaAclDTO operation(OperationDTO operation) {
        this.operation = operation;
        return this;
    }

    public KafkaAclDTO permission(PermissionTypeDTO permission) {
        this.permission = permission;
        return this;
    }

    /** Kafka's operations, without the filter-only ANY. */
    public enum OperationDTO {
        UNKNOWN, ALL, READ, WRITE, CREATE, DELETE, ALTER, DESCRIBE, CLUSTER_ACTION, DESCRIBE_CONFIGS,
        ALTER_CONFIGS, IDEMPOTENT_WRITE, CREATE_TOKENS, DESCRIBE_TOKENS, TWO_PHASE_COMMIT;

        /**
         * Returns the constant name unchanged, such as "IDEMPOTENT_WRITE".
         */
        public String getValue() {
            return name();
        }
    }

    public enum PermissionTypeDTO {
        ALLOW, DENY;

        public String getValue() {
            return name();
        }

        /**
         * valueOf needs the exact upper-case name: "ALLOW" works, "allow" throws
         * IllegalArgumentException, and null throws NullPointerException.
         */
        public static PermissionTypeDTO fromValue(String value) {
            return valueOf(value);
        }
    }
}

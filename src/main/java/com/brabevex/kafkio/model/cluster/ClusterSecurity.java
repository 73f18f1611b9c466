package com.brabevex.kafkio.model.cluster;

import com.fasterxml.jackson.annotation.JsonInclude;

import app.json.mask.Masked;
import ct.security.KeystoreType;
import ct.security.SecurityProtocol;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Kafka security configuration properties.
 */
@EqualsAndHashCode
@Getter
@Setter
@RequiredArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ClusterSecurity {

    @NonNull
    private SecurityProtocol securityType;
    private String saslConfig;

    @Masked
    @ToString.Exclude
    private String jaasConfig;

    private String keystoreLocation; // path to the keystore file
    @NonNull
    private KeystoreType keystoreKeyType;

    /**
     * Passwords are kept out of toString.
     */
    @Masked
    @ToString.Exclude
    private String keystorePassword;

    @Masked
    @ToString.Exclude
    private String keystorePrivateKeyPassword;

    private String truststoreLocation; // path to the truststore file
    @NonNull
    private KeystoreType truststoreKeyType;

    @Masked
    @ToString.Exclude
    private String truststorePassword;

    private String saslType;

    private String saslCallbackHandlerClass;

    private String saslLoginCallbackHandlerClass;

    private boolean validateSslEndpointHostname;

    private boolean twoWaySslEnabled;

    // The Kerberos principal name that Kafka runs as.This can be defined either in Kafka's JAAS
    // config or in Kafka's config.
    private String kerberosServiceName;

    /**
     * Defaults to plaintext with JKS for both the keystore and the truststore.
     */
    public ClusterSecurity() {
        this(SecurityProtocol.PLAINTEXT, KeystoreType.JKS, KeystoreType.JKS);
    }
}

/*
 * Read-only view of keystore and truststore settings plus the SSL hostname-validation and two-way
 * SSL flags, which EndpointBase supplies.
 */
package com.brabevex.kafkio.model.cluster;

import ct.security.KeystoreType;

public interface HasKeystoreAndTruststoreConfig {
    KeystoreType getKeystoreKeyType();
    String getKeystoreLocation();
    String getKeystorePassword();
    KeystoreType getTruststoreKeyType();
    String getTruststoreLocation();
    String getTruststorePassword();
    boolean isValidateSslEndpointHostname();
    boolean isTwoWaySslEnabled();
}

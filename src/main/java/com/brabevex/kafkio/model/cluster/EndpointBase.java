/*
 * Holds the connection settings for one endpoint: URL, proxy use, extra headers, keystore and
 * truststore files with their passwords, basic-auth credentials and SSL flags, exposed through
 * Lombok getters that satisfy HasKeystoreAndTruststoreConfig.
 */
package com.brabevex.kafkio.model.cluster;

import com.fasterxml.jackson.annotation.JsonInclude;

import ct.security.KeystoreType;
import app.json.mask.Masked;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@RequiredArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class EndpointBase implements HasKeystoreAndTruststoreConfig {
    private String url;
    private boolean useProxyIfConfigured;
    private String keystoreLocation;
    private List<Header> additionalHeaders;
    @NonNull
    private KeystoreType keystoreKeyType;
    /**
     * Each secret field is left out of the generated toString, so passwords do not appear in its
     * output.
     */
    @Masked
    @ToString.Exclude
    private String keystorePassword;
    @Masked
    @ToString.Exclude
    private String keystorePrivateKeyPassword;
    private String truststoreLocation;
    @NonNull
    private KeystoreType truststoreKeyType;
    @Masked
    @ToString.Exclude
    private String truststorePassword;
    @Masked
    @ToString.Exclude
    private String basicAuthUserPass;
    private boolean validateSslEndpointHostname;
    private boolean twoWaySslEnabled;
}

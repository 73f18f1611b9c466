// Stand-in for the ksqlDB Java client (not served from Maven): written from this project's callers; talks HTTP to a ksqlDB server.
package io.confluent.ksql.api.client;

import java.util.Map;

/** Where and how Client reaches its ksqlDB server. */
public final class ClientOptions {
    /**
     * Settings are stored only in package-private fields with no getters here, while the library's
     * ClientOptions also offers getters such as getHost and getPort.
     */
    String host = "localhost";
    int port = 8088;
    boolean useTls;
    String basicAuthUsername;
    String basicAuthPassword;
    Map<String, String> requestHeaders = Map.of();
    boolean verifyHost = true;
    String trustStore;
    String trustStorePassword;
    String keyStore;
    String keyStorePassword;
    String keyPassword;

    public static ClientOptions create() {
        return new ClientOptions();
    }

    public ClientOptions setHost(String host) {
        this.host = host;
        return this;
    }

    public ClientOptions setPort(int port) {
        this.port = port;
        return this;
    }

    public ClientOptions setUseTls(boolean useTls) {
        this.useTls = useTls;
        return this;
    }

    public ClientOptions setBasicAuthCredentials(String username, String password) {
        this.basicAuthUsername = username;
        this.basicAuthPassword = password;
        return this;
    }

    public ClientOptions setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public ClientOptions setVerifyHost(boolean verifyHost) {
        this.verifyHost = verifyHost;
        return this;
    }

    public ClientOptions setTrustStore(String trustStorePath) {
        this.trustStore = trustStorePath;
        return this;
    }

    public ClientOptions setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
        return this;
    }

    public ClientOptions setKeyStore(String keyStorePath) {
        this.keyStore = keyStorePath;
        return this;
    }

    public ClientOptions setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
        return this;
    }

    public ClientOptions setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }
}

/*
 * Builds the clients for a cluster's Schema Registry, Kafka Connect and ksqlDB endpoints from one
 * endpoint's settings at a time. Basic auth and extra headers go through headers, and TLS stores
 * go through sslContext, trustManager and load. The proxy from LoggingConfig is used only when the
 * endpoint opts in and the proxy is enabled. The Registry and Connect clients get a JSSE
 * SSLContext, while the ksqlDB client gets store paths and passwords in its ClientOptions instead.
 */
package ct.clusters;

import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.logic.kafka.pt.connect.api.KafkaConnectClientApi;
import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.EndpointBase;
import com.brabevex.kafkio.model.cluster.Header;
import com.brabevex.kafkio.model.cluster.SchemaRegistrySecurity;
import com.brabevex.kafkio.model.cluster.Security;

import app.settings.LayoutSettings;

import ct.cache.CacheConfig;
import ct.net.LoggingConfig;
import ct.security.KeystoreType;
import ct.security.TokenSource;

import io.confluent.ksql.api.client.Client;
import io.confluent.ksql.api.client.ClientOptions;
import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Builds the Schema Registry, Kafka Connect and ksqlDB clients of a cluster from its endpoint
 * settings (URL, basic auth, headers, TLS stores, proxy use) and the preferences.
 */
public final class ClientFactory {

    private ClientFactory() {
    }

    /** The registry client, or null when the cluster uses no Schema Registry. */
    public static RegistryClient createRegistryClient(ClusterProperties properties, LoggingConfig proxy,
                                                      LayoutSettings preferences, int identityMapCapacity) throws Exception {
        SchemaRegistrySecurity registry = properties.getConfluentSchemaRegistrySecurity();
        if (!registry.isUseSchemaRegistry()) {
            return null;
        }
        // The endpoint's trust and key stores are read here, so a missing or unreadable store file
        // makes this method throw.
        RestService rest = new RestService(registry.getUrl());
        SSLContext ssl = sslContext(registry);
        if (ssl != null) {
            rest.setSslSocketFactory(ssl.getSocketFactory());
        }
        // With hostname validation turned off, every host name is accepted for this endpoint.
        if (!registry.isValidateSslEndpointHostname()) {
            rest.setHostnameVerifier((host, session) -> true);
        }
        if (registry.isUseProxyIfConfigured() && proxy.isProxyEnabled()) {
            // Only the proxy host and port reach the registry client; the proxy type and login are
            // used by the Connect client alone. A port that is not a whole number makes parseInt
            // throw NumberFormatException.
            rest.setProxy(proxy.getProxyHost(), Integer.parseInt(proxy.getProxyPort()));
        }
        Map<String, String> headers = headers(registry);
        var oauth = registry.getOauth();
        // This is put after headers() has added any basic auth, and both use the key
        // "Authorization", so a static bearer token replaces basic auth for the registry.
        if (oauth.isOauthEnabled() && oauth.getBearerAuthCredentialsSource() == TokenSource.STATIC_TOKEN) {
            headers.put("Authorization", "Bearer " + oauth.getBearerAuthAccessToken());
        }
        return new RegistryClient(rest, identityMapCapacity, List.of(), Map.of(), headers);
    }

    /** The Kafka Connect endpoints, when the cluster uses Kafka Connect. */
    public static List<Security> connectSecurities(ClusterProperties properties) {
        // Returns an empty list when Connect is off or has no endpoint list, so callers can loop
        // without null checks.
        return properties.getConnect().isUse() && properties.getConnect().getSecurities() != null
                ? properties.getConnect().getSecurities() : List.of();
    }

    /** The ksqlDB endpoints, when the cluster uses ksqlDB. */
    public static List<Security> ksqlSecurities(ClusterProperties properties) {
        // Returns an empty list when ksqlDB is off or has no endpoint list.
        return properties.getKsqlDb().isUse() && properties.getKsqlDb().getSecurities() != null
                ? properties.getKsqlDb().getSecurities() : List.of();
    }

    /** Timeouts: the preferences' Kafka Connect connect and read timeouts in ms (kept as retryCount and timeoutSeconds). */
    public static KafkaConnectClientApi createConnectClient(LoggingConfig proxy, LayoutSettings preferences, Security security) {
        Map<String, String> headers = headers(security);
        OkHttpClient.Builder http = new OkHttpClient.Builder()
                .connectTimeout(preferences.getRetryCount(), TimeUnit.MILLISECONDS)
                .readTimeout(preferences.getTimeoutSeconds(), TimeUnit.MILLISECONDS)
                .addInterceptor(chain -> {
                    var request = chain.request().newBuilder();
                    headers.forEach(request::header);
                    return chain.proceed(request.build());
                });
        if (security.isUseProxyIfConfigured() && proxy.isProxyEnabled()) {
            http.proxy(new Proxy(proxy.getProxyType(),
                    new InetSocketAddress(proxy.getProxyHost(), Integer.parseInt(proxy.getProxyPort()))));
            // OkHttp calls the authenticator when the proxy asks for credentials, and the retried
            // request carries basic Proxy-Authorization. hasCredentials needs only a non-blank
            // username.
            if (proxy.isProxyAuthEnabled() && proxy.hasCredentials()) {
                http.proxyAuthenticator((route, response) -> response.request().newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(proxy.getProxyUsername(), proxy.getProxyPassword()))
                        .build());
            }
        } else {
            // An explicit NO_PROXY makes OkHttp skip its proxy selector, so this endpoint connects
            // directly even when a system proxy exists.
            http.proxy(Proxy.NO_PROXY);
        }
        try {
            SSLContext ssl = sslContext(security);
            if (ssl != null) {
                // OkHttp needs the trust manager next to the socket factory; trustManager reads
                // the same trust store again, so it matches the one inside the context.
                http.sslSocketFactory(ssl.getSocketFactory(), trustManager(security));
            }
        } catch (Exception e) {
            // Store errors are rethrown unchecked because this method declares no checked
            // exceptions.
            throw new IllegalArgumentException("Cannot read the key or trust store: " + e.getMessage(), e);
        }
        if (!security.isValidateSslEndpointHostname()) {
            http.hostnameVerifier((host, session) -> true);
        }
        return new KafkaConnectClientApi(security.getUrl(), http.build());
    }

    public static Client createKsqlClient(CacheConfig cache, LoggingConfig proxy, LayoutSettings preferences, Security security) {
        // Trimming first keeps stray spaces from a settings field out of URI.create, which throws
        // IllegalArgumentException on bad syntax.
        URI url = URI.create(security.getUrl().trim());
        boolean tls = "https".equalsIgnoreCase(url.getScheme());
        ClientOptions options = ClientOptions.create()
                .setHost(url.getHost())
                .setPort(url.getPort() != -1 ? url.getPort() : tls ? 443 : 80)
                .setUseTls(tls)
                .setRequestHeaders(Header.toMap(security.getAdditionalHeaders()));
        String userPass = security.getBasicAuthUserPass();
        if (TextUtils.isNotBlank(userPass)) {
            // Splits at the first colon, so "user:pa:ss" gives user "user" and password "pa:ss";
            // isUserPassword accepts only values with a colon after at least one character.
            int colon = userPass.indexOf(':');
            options.setBasicAuthCredentials(userPass.substring(0, colon), userPass.substring(colon + 1));
        }
        // Trust store, key store and host checking are set only for https URLs; for http they are
        // ignored.
        if (tls) {
            options.setVerifyHost(security.isValidateSslEndpointHostname());
            if (TextUtils.isNotBlank(security.getTruststoreLocation())) {
                options.setTrustStore(security.getTruststoreLocation());
                if (security.getTruststorePassword() != null) {
                    options.setTrustStorePassword(security.getTruststorePassword());
                }
            }
            // The key store is used only with two-way TLS and a non-blank location, the same rule
            // that sslContext follows for the other clients.
            if (security.isTwoWaySslEnabled() && TextUtils.isNotBlank(security.getKeystoreLocation())) {
                options.setKeyStore(security.getKeystoreLocation());
                if (security.getKeystorePassword() != null) {
                    options.setKeyStorePassword(security.getKeystorePassword());
                }
                String keyPassword = keyPassword(security);
                if (keyPassword != null) {
                    options.setKeyPassword(keyPassword);
                }
            }
        }
        return Client.create(options);
    }

    /** An http(s) URL with nothing after the host and port. */
    public static boolean isKsqlDbUrl(String url) {
        if (!TextUtils.isHttpUrl(url)) {
            return false;
        }
        try {
            URI uri = URI.create(url.trim());
            return (uri.getPath() == null || uri.getPath().isEmpty() || uri.getPath().equals("/"))
                    && uri.getQuery() == null && uri.getFragment() == null;
        } catch (IllegalArgumentException e) {
            // A string that TextUtils accepts but URI.create rejects counts as not a ksqlDB URL
            // instead of throwing.
            return false;
        }
    }

    /** Blank (no basic auth) or user:password. */
    public static boolean isUserPassword(String userPass) {
        // indexOf > 0 needs a colon with at least one character before it, so ":pw" fails and
        // "user:" passes with an empty password.
        return TextUtils.isBlank(userPass) || userPass.indexOf(':') > 0;
    }

    /** Basic auth from "user:password", then the endpoint's own headers. */
    public static Map<String, String> headers(EndpointBase endpoint) {
        // A LinkedHashMap keeps insertion order, and the additional headers are put after basic
        // auth, so an additional "Authorization" header replaces the basic one.
        Map<String, String> headers = new LinkedHashMap<>();
        String userPass = endpoint.getBasicAuthUserPass();
        if (TextUtils.isNotBlank(userPass)) {
            int colon = userPass.indexOf(':');
            headers.put("Authorization", Credentials.basic(userPass.substring(0, colon), userPass.substring(colon + 1)));
        }
        headers.putAll(Header.toMap(endpoint.getAdditionalHeaders()));
        return headers;
    }

    /** TLS from the endpoint's trust store (and key store with two-way TLS); null: the JVM's defaults. */
    /** The private key's own password, else the key store's. */
    private static String keyPassword(EndpointBase endpoint) {
        // A blank private-key password falls back to the key store password, which may itself be
        // null.
        return TextUtils.isNotBlank(endpoint.getKeystorePrivateKeyPassword())
                ? endpoint.getKeystorePrivateKeyPassword() : endpoint.getKeystorePassword();
    }

    private static SSLContext sslContext(EndpointBase endpoint) throws Exception {
        // A key store counts only with two-way TLS turned on and a location given.
        boolean keys = endpoint.isTwoWaySslEnabled() && TextUtils.isNotBlank(endpoint.getKeystoreLocation());
        // With neither a trust store nor a key store, null tells callers to keep the JVM's default
        // TLS setup.
        if (TextUtils.isBlank(endpoint.getTruststoreLocation()) && !keys) {
            return null;
        }
        KeyManagerFactory keyManagers = null;
        if (keys) {
            keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            String keyPassword = keyPassword(endpoint);
            // The store is opened with its own password, and its keys are unlocked with
            // keyPassword; a null key password becomes an empty char array.
            keyManagers.init(load(endpoint.getKeystoreLocation(), endpoint.getKeystoreKeyType(), endpoint.getKeystorePassword()),
                    keyPassword == null ? new char[0] : keyPassword.toCharArray());
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // The trust manager is always supplied. With no trust store location it comes from the
        // JVM's default trust store, so a key-store-only setup still trusts the usual CAs. The
        // null SecureRandom selects the default one.
        context.init(keyManagers == null ? null : keyManagers.getKeyManagers(),
                new javax.net.ssl.TrustManager[]{trustManager(endpoint)}, null);
        return context;
    }

    private static X509TrustManager trustManager(EndpointBase endpoint) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(TextUtils.isBlank(endpoint.getTruststoreLocation()) ? null
                : load(endpoint.getTruststoreLocation(), endpoint.getTruststoreKeyType(), endpoint.getTruststorePassword()));
        // The first manager from the default PKIX factory is the X509 one, which OkHttp's
        // sslSocketFactory needs.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /** A JKS or PKCS12 store; a PEM file gives a store of its certificates. */
    private static KeyStore load(String location, KeystoreType type, String password) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(location))) {
            // A PEM file is read as certificates only and the password is not used. Each
            // certificate becomes a trusted entry named by position: cert0, cert1 and so on.
            if (type == KeystoreType.PEM) {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                int i = 0;
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    store.setCertificateEntry("cert" + i++, certificate);
                }
                return store;
            }
            // The type's config value is used as the KeyStore type name. A null password still
            // loads the store, and KeyStore then skips its integrity check.
            KeyStore store = KeyStore.getInstance(type.getConfigValue());
            store.load(in, password == null ? null : password.toCharArray());
            return store;
        }
    }
}

package app.kafka;

import com.brabevex.kafkio.model.cluster.ClusterProperties;
import com.brabevex.kafkio.model.cluster.ClusterSecurity;
import com.google.common.base.Strings;

import ct.security.SecurityProtocol;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;

/**
 * Utility class for configuring Kafka security settings
 */
@Slf4j
@UtilityClass
public class KafkaSecurityConfigs {

    /**
     * Apply security configuration to Kafka properties based on cluster settings
     * @param clusterProperties The cluster properties containing security settings
     * @param kafkaProps The Kafka properties to configure
     */
    public static void applySecurity(ClusterProperties clusterProperties, Properties kafkaProps) {
        // Security and its type are dereferenced unconditionally, so both must be non-null.
        ClusterSecurity security = clusterProperties.getSecurity();
        SecurityProtocol securityType = security.getSecurityType();
        // Always set, including for plaintext protocols.
        kafkaProps.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, securityType.getConfigValue());
        if (securityType.isSSL()) {
            // The truststore type is set only together with a location.
            if (!Strings.isNullOrEmpty(security.getTruststoreLocation())) {
                kafkaProps.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG,
                        security.getTruststoreLocation());
                kafkaProps.put(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG,
                        security.getTruststoreKeyType().getConfigValue());
            }
            // The password depends on the key type allowing one, not on a location being set.
            if (security.getTruststoreKeyType().passwordAllowed()
                    && !Strings.isNullOrEmpty(security.getTruststorePassword())) {
                kafkaProps.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, security.getTruststorePassword());
            }
            if (!security.isValidateSslEndpointHostname()) {
                // An empty algorithm turns off server hostname verification in the Kafka client.
                kafkaProps.put(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG, "");
            }
            // Keystore settings apply only to two-way SSL.
            if (security.isTwoWaySslEnabled()) {
                if (!Strings.isNullOrEmpty(security.getKeystoreLocation())) {
                    kafkaProps.put(SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG,
                            security.getKeystoreLocation());
                    kafkaProps.put(SslConfigs.SSL_KEYSTORE_TYPE_CONFIG,
                            security.getKeystoreKeyType().getConfigValue());
                }
                if (security.getKeystoreKeyType().passwordAllowed()
                        && !Strings.isNullOrEmpty(security.getKeystorePassword())) {
                    kafkaProps.put(SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, security.getKeystorePassword());
                }
                // Not gated by the keystore key type.
                if (!Strings.isNullOrEmpty(security.getKeystorePrivateKeyPassword())) {
                    kafkaProps.put(SslConfigs.SSL_KEY_PASSWORD_CONFIG, security.getKeystorePrivateKeyPassword());
                }
            }
        }

        // Checked independently of isSSL, so a protocol that is both gets both groups of settings.
        if (securityType.isSASL()) {
            if (!Strings.isNullOrEmpty(security.getSaslType())) {
                kafkaProps.put(SaslConfigs.SASL_MECHANISM, security.getSaslType().trim());
                if ("GSSAPI".equals(security.getSaslType()) && !Strings.isNullOrEmpty(security.getKerberosServiceName())) {
                    kafkaProps.put(SaslConfigs.SASL_KERBEROS_SERVICE_NAME, security.getKerberosServiceName());
                }
            }
            if (!Strings.isNullOrEmpty(security.getSaslCallbackHandlerClass())) {
                kafkaProps.put(SaslConfigs.SASL_CLIENT_CALLBACK_HANDLER_CLASS,
                        security.getSaslCallbackHandlerClass().trim());
            }
            if (!Strings.isNullOrEmpty(security.getSaslLoginCallbackHandlerClass())) {
                kafkaProps.put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, security.getSaslLoginCallbackHandlerClass().trim());
            }
            if (!Strings.isNullOrEmpty(security.getJaasConfig())) {
                kafkaProps.put(SaslConfigs.SASL_JAAS_CONFIG, security.getJaasConfig().trim());
            }
            // Free-form settings, one key=value per line. Trimming removes stray \r. Blank and #
            // lines are skipped, and lines without '=' are dropped. Splitting at the first '='
            // lets values contain '='. One pair of surrounding double quotes is stripped. For
            // example, a = "x=y" yields key a and value x=y.
            String saslConfig = clusterProperties.getSecurity().getSaslConfig();
            var saslSettings = new LinkedHashMap<String, String>();

            // For a repeated key, the later line wins. These settings are added after the fields
            // above, so they override the same keys, such as sasl.jaas.config.
            if (!Strings.isNullOrEmpty(saslConfig)) {
                // Parse line-by-line key=value pairs
                for (String line : saslConfig.split("\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue; // ignore blank lines and comments
                    }

                    int sep = line.indexOf('=');
                    if (sep >= 0) {
                        String key = line.substring(0, sep).trim();
                        String value = line.substring(sep + 1).trim();

                        // Remove wrapping quotes if present
                        if (value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }

                        saslSettings.put(key, value);
                    }
                }
            }

            // Add them all to Kafka properties
            kafkaProps.putAll(saslSettings);

            // Allow any OAuth token endpoint URL found in the settings
            for (Map.Entry<String, String> entry : saslSettings.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    String keyLower = key.toLowerCase();
                    // Case-insensitive match, e.g. sasl.oauthbearer.token.endpoint.url.
                    if (keyLower.contains("auth") && keyLower.contains("endpoint.url")) {
                        String tokenEndpointUrl = entry.getValue();
                        addOAuthUrl(tokenEndpointUrl);
                    }
                }
            }
        }
    }

    /**
     * Adds a given OAuth token URL to the allowed URL list in the system properties.
     *
     * If the given url is null or empty, a warning is logged and no changes are made.
     * If there are already URLs allowed, the new URL is appended to the comma-separated list.
     * If the URL is already present in the list, no changes are made.
     *
     * @param tokenEndpointUrl the OAuth token URL to add to the allowed list
     */
    public static void addOAuthUrl(String tokenEndpointUrl) {
        // A JVM-wide system property, so URLs from every cluster accumulate for the life of the
        // process and are never removed.
        String oauthTokens = System.getProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls");
        log.info("Adding OAuth URL to allowed list: {}", tokenEndpointUrl);
        if (Strings.isNullOrEmpty(tokenEndpointUrl)) {
            log.warn("Cannot add null or empty URL to allowed OAuth URL list.");
        } else if (Strings.isNullOrEmpty(oauthTokens)) {
            System.setProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls", tokenEndpointUrl);
        } else if (!oauthTokens.contains(tokenEndpointUrl)) {
            System.setProperty("org.apache.kafka.sasl.oauthbearer.allowed.urls", String.join(",", oauthTokens, tokenEndpointUrl));
        }
    }

}

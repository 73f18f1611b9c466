/*
 * Sets the JVM-wide proxy at start-up. With the configured proxy off, it installs the selector
 * that ProxySearch's default search detects from the system. With it on, it writes the standard
 * host and port system properties, plus, when a log-in is configured, the user and password that
 * ProxyAuthenticator reads.
 */
package ct.net;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.Proxy;
import java.net.ProxySelector;

import lombok.extern.slf4j.Slf4j;

/**
 * Points the JVM's connections at the proxy of the preferences (HTTP/HTTPS or SOCKS) when one is
 * enabled, otherwise at the proxy the system settings name (if any).
 */
@Slf4j
public final class ProxyInstaller {

    private ProxyInstaller() {
    }

    public static void install(LoggingConfig config) {
        if (!config.isProxyEnabled()) {
            // When detection finds nothing, the JVM's default selector stays as it was.
            ProxySelector detected = ProxySearch.getDefaultProxySearch().getProxySelector();
            if (detected != null) {
                ProxySelector.setDefault(detected);
                log.info("Using the proxy settings of the system");
            }
            return;
        }
        boolean socks = config.getProxyType() == Proxy.Type.SOCKS;
        // SOCKS needs only socksProxyHost and socksProxyPort; an HTTP proxy is set for both plain
        // and TLS connections, so http.proxyHost and https.proxyHost get the same host.
        for (String prefix : socks ? new String[]{"socksProxy"} : new String[]{"http.proxy", "https.proxy"}) {
            System.setProperty(prefix + "Host", config.getProxyHost());
            System.setProperty(prefix + "Port", config.getProxyPort());
        }
        log.info("Using {} proxy {}:{}", socks ? "SOCKS" : "HTTP", config.getProxyHost(), config.getProxyPort());
        // Credentials are written only when log-in is enabled and the config reports credentials;
        // the user property also serves SOCKS, since ProxyAuthenticator answers SOCKS5 prompts
        // from it.
        if (config.isProxyAuthEnabled() && config.hasCredentials()) {
            // read by ProxyAuthenticator; Basic must be allowed for HTTPS tunnels through the proxy
            System.setProperty("http.proxyUser", config.getProxyUsername());
            System.setProperty("http.proxyPassword", config.getProxyPassword());
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
    }
}

/*
 * Builds the java.net.Proxy and the OkHttp proxy authenticator that RestClient takes.
 */
package ct.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.Credentials;

/**
 * The proxy of the preferences for the HTTP client, and its Basic log-in.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    public static Proxy createProxy(Proxy.Type type, String host, int port) {
        // InetSocketAddress tries to resolve the host here; a port outside 0 to 65535 throws
        // IllegalArgumentException.
        return new Proxy(type, new InetSocketAddress(host, port));
    }

    /** Answers the proxy's 407 once with the credentials; a second 407 gives up. */
    public static Authenticator createAuthenticator(String username, String password) {
        // A request that already carried Proxy-Authorization means the credentials were refused;
        // returning null ends the retries, and RestClient reports the 407 as an IOException.
        return (route, response) -> response.request().header("Proxy-Authorization") != null ? null
                : response.request().newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(username, password))
                        .build();
    }
}

/*
 * Supplies proxy log-ins from the user and password system properties that ProxyInstaller writes.
 */
package ct.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy (and SOCKS) log-in requests with the credentials {@link ProxyInstaller} set.
 */
public final class ProxyAuthenticator extends Authenticator {

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        String user = System.getProperty("http.proxyUser");
        // SOCKS prompts are matched by protocol name, so they get the credentials even when not
        // typed PROXY; any other log-in, or a missing user, gets null.
        if (user == null || (getRequestorType() != RequestorType.PROXY && !"SOCKS5".equals(getRequestingProtocol()))) {
            return null;
        }
        // A user without a password property gets an empty password.
        return new PasswordAuthentication(user, System.getProperty("http.proxyPassword", "").toCharArray());
    }
}

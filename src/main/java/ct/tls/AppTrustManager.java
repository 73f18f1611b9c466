/*
 * Wraps the runtime's default X.509 trust manager and forwards all three checks to it unchanged,
 * so a certificate passes or fails exactly as under the default. The delegate is looked up once in
 * the constructor. Any lookup failure becomes an IllegalStateException, so an instance always has
 * a delegate.
 */
package ct.tls;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the Java runtime's default trust store trusts.
 */
public final class AppTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;

    public AppTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory load the runtime's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // Takes the first X.509 manager the factory offers and ignores the rest.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager x509) {
                    found = x509;
                    break;
                }
            }
            if (found == null) {
                throw new IllegalStateException("No X.509 trust manager in the Java runtime");
            }
            delegate = found;
        } catch (GeneralSecurityException e) {
            // The checked lookup errors are wrapped in an unchecked exception, so the constructor
            // declares none.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}

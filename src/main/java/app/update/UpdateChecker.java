/*
 * Contacts the update and issue servers with usage details in the query string, trying connection
 * routes in turn. AttemptList builds an ordered list of TlsClients: direct first, then the
 * configured proxy, then system-detected proxies. Each client's URL is tagged with a p parameter
 * naming its route. checkLatestVersion and submitIssue walk that list and stop at the first route
 * that gives a usable answer. Every failed route adds text to a shared error list, which becomes
 * the CtFxException message if all routes fail.
 */
package app.update;

import com.brabevex.common.CtError;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.common.models.callhome.CallHomeVersion;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.help.VersionTask.VersionStats;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.markusbernhardt.proxy.ProxySearch;
import com.google.common.base.Joiner;

import ct.demo.DemoDetector;
import ct.net.LoggingConfig;
import ct.platform.HostnameLogger;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

@Slf4j
public class UpdateChecker {

    private final KafkIoServices app;
    private final String instanceId;

    private final ObjectMapper mapper;

    public UpdateChecker(KafkIoServices abstractKafkIoServices) {
        this.app = abstractKafkIoServices;
        // Unknown JSON properties fail parsing, so a response with extra fields is recorded as
        // that route's error and the next route is tried.
        this.mapper =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        // The install id is read once here and reused in every request URL.
        instanceId = app.getInstallUuidPrefsService().getInstallUuid();
    }

    public final List<DemoDetector> checkLatestVersion(boolean manual, VersionStats vs)
        throws CtFxException {
        // Query values are appended as they are: version, install id, manual flag, platform code,
        // runtime, launch count and active days.
        String url = app.getBuildInfo().versionCheckUrl + "?vn=" + app.getBuildInfo().version.getVersion() +
            "&iid=" + instanceId +
            "&mn=" + manual +
            "&o=" + getPlatformCode() + "&rt=" + vs.getRuntimeMillis() +
            "&lc=" + vs.getLaunchCount() + "&acd=" + vs.getActiveDays();
        final AttemptList attemptList = new AttemptList(app, url);
        final ArrayList<String> errors = new ArrayList<>();
        CallHomeVersion cm = null;
        // Routes are tried in AttemptList order, and the loop stops at the first parsed response.
        for (final TlsClient tlsClient : attemptList.attempts) {
            cm = fetchLatestVersion(tlsClient, errors);
            if (cm != null) {
                break;
            }
        }
        if (cm != null) {
            log.info("Latest version name/version: {} / {}", cm.getName(), cm.getVersion());
            ArrayList<DemoDetector> instances = new ArrayList<>();
            // Only the version string of the response is turned into a DemoDetector, giving a
            // one-element list.
            instances.add(DemoDetector.parse(cm.getVersion()));
            return instances;
        } else {
            String err = Joiner.on(", ").join(errors);
            throw new CtFxException("Could not connect to update server. " + err);
        }
    }

    // single-letter operating system code sent to the server
    private static String getPlatformCode() {
        String code;

        // The first matching flag wins, in the order Linux, Windows, Mac; anything else gets "u".
        if (HostnameLogger.IS_LINUX) {
            code = "l";
        } else if (HostnameLogger.IS_WINDOWS) {
            code = "w";
        } else if (HostnameLogger.IS_MAC) {
            code = "m";
        } else {
            code = "u";
        }

        return code;
    }

    private static String postIssue(TlsClient tlsClient, String payload,
                                    ArrayList<String> errors) {
        try {
            log.warn("Submitting issue to: {}", tlsClient.toString());
            String body = tlsClient.post(payload);
            // Accepted only when TextUtils.stripNonAlphanumeric leaves exactly 6 characters; the
            // body is then returned unchanged, not stripped.
            if (body != null && !com.google.common.base.Strings.isNullOrEmpty(body) && TextUtils.stripNonAlphanumeric(body).length() == 6) {
                return body;
            }
            // An unexpected body adds two error entries, the second holding at most 500 characters
            // of the response.
            if (com.google.common.base.Strings.isNullOrEmpty(body)) {
                errors.add("Response body from server is null or empty, using: " + tlsClient);
                log.error("Null or empty body from issue endpoint: {}", tlsClient);
            } else {
                errors.add("Unexpected response body from server using: " + tlsClient);
                errors.add("Response: " + TextUtils.truncate(body, 500));
                log.error("Unexpected response body from server using: {}", tlsClient);
            }
        } catch (Exception ex) {
            // Any exception only fails this route; the caller moves on to the next one.
            errors.add(ex.getLocalizedMessage() + "; using: " + tlsClient);
            log.warn("Error submitting issue: {}", ex.getMessage());
        }
        log.warn("Could not submit issue");
        return null;
    }

    private CallHomeVersion fetchLatestVersion(TlsClient tlsClient, ArrayList<String> errors) {
        try {
            log.warn("Determining latest version with: {}", tlsClient.toString());
            // A null body is recorded directly; an empty body reaches Jackson, which throws and is
            // recorded in the catch below.
            String body = tlsClient.get();
            if (body == null) {
                errors.add("[Response body from server is null or empty, using: " + tlsClient + "]");
                log.error("Null or empty body from version endpoint: {}", tlsClient);
            } else {
                return mapper.readValue(body, CallHomeVersion.class);
            }
        } catch (Exception ex) {
            // Entries here are wrapped in brackets, unlike the entries from postIssue.
            errors.add("[" + ex.getLocalizedMessage() + "; using: " + tlsClient + "]");
            log.warn("Error getting latest version: {}", ex.getMessage());
        }
        log.warn("Could not determine latest version; error count size: {}", errors.size());
        return null;
    }

    public final String submitIssue(String payload) throws CtFxException {
        // Unlike the version check, this URL takes launch count and active days from the usage
        // tracker service and has no manual or runtime values.
        String url = app.getBuildInfo().issueUrl + "?vn=" + app.getBuildInfo().version.getVersion() +
            "&iid=" + instanceId + "&o=" + getPlatformCode() +
            "&lc=" + app.getAppUsageTrackerService().getLaunchCount() + "&acd=" +
            app.getAppUsageTrackerService().getActiveDays();

        final AttemptList attemptList = new AttemptList(app, url);
        final ArrayList<String> errors = new ArrayList<>();
        String id = null;
        // Stops at the first route whose response passes postIssue's six-character check; that
        // body is returned as the id.
        for (final TlsClient tlsClient : attemptList.attempts) {
            id = postIssue(tlsClient, payload, errors);
            if (id != null) {
                break;
            }
        }
        if (id != null) {
            log.info("Submission response is: {}", id);
            return id;
        } else {
            String err = Joiner.on(", ").join(errors);
            throw new CtFxException("Could not send request. " + err);
        }
    }

    /**
     * A RestClient whose OkHttp client accepts server certificates through AppTrustManager over a
     * TLSv1.3 context.
     */
    public static final class TlsClient extends ct.net.RestClient {

        public TlsClient(String source, Proxy proxy, Authenticator authenticator)
            throws MalformedURLException {
            super(source, proxy, authenticator);
        }

        public TlsClient(String source) throws MalformedURLException {
            super(source);
        }

        @Override
        protected final void configureClient(OkHttpClient.Builder builder) {
            ct.tls.AppTrustManager trustManager = new ct.tls.AppTrustManager();

            final SSLContext sc;
            try {
                // getInstance throws NoSuchAlgorithmException when the runtime lacks TLSv1.3; that
                // case and a failed init become a CtError.
                sc = SSLContext.getInstance("TLSv1.3");
                // Null key managers mean no client certificate is offered; a null SecureRandom
                // selects the default source.
                sc.init(null, new TrustManager[]{trustManager}, null);
            } catch (NoSuchAlgorithmException | KeyManagementException ex) {
                throw new CtError(ex);
            }

            // The same trust manager is passed alongside the factory so OkHttp checks certificates
            // with it.
            builder.sslSocketFactory(sc.getSocketFactory(), trustManager);
        }
    }

    // connection attempts: direct, configured proxy, then system-detected proxies
    private static final class AttemptList {

        /**
         * Read directly by the outer class, in insertion order.
         */
        final List<TlsClient> attempts = new ArrayList<>();

        private AttemptList(KafkIoServices application, String url) throws CtFxException {
            LoggingConfig config = application.getPreferencesService().getLoggingConfig();
            try {
                // The direct route is always first, tagged p=n.
                attempts.add(new TlsClient(url + "&p=n"));
                // The configured proxy route is added only when proxying is enabled and the port
                // parses as an integer.
                if (config.isProxyEnabled() && isValidPort(config.getProxyPort())) {
                    Proxy proxy = null;
                    if (config.isProxyEnabled()) {
                        // A non-numeric proxy port is rejected above, so the configured proxy
                        // attempt is skipped.
                        proxy = ct.proxy.ProxyFactory.createProxy(config.getProxyType(), config.getProxyHost(), Integer.parseInt(config.getProxyPort()));
                    }
                    // Credentials are attached only when proxy authentication is enabled;
                    // otherwise the proxy is used without them.
                    Authenticator authenticator = null;
                    if (config.isProxyAuthEnabled()) {
                        authenticator = ct.proxy.ProxyFactory.createAuthenticator(config.getProxyUsername(), config.getProxyPassword());
                    }
                    attempts.add(new TlsClient(url + "&p=c", proxy, authenticator));
                }
                try {
                    // Each proxy the system selector returns for the URL becomes a further route,
                    // tagged p=d1, p=d2 and so on.
                    ProxySearch searcher = ProxySearch.getDefaultProxySearch();
                    final List<Proxy> proxies = searcher.getProxySelector() == null ? null :
                        searcher.getProxySelector().select(URI.create(url));
                    if (proxies != null && !proxies.isEmpty()) {
                        int i = 1;
                        for (Proxy proxy : proxies) {
                            attempts.add(new TlsClient(url + "&p=d" + i, proxy, null));
                            i++;
                        }
                    }
                } catch (Exception ex) {
                    // A failed proxy search is logged and ignored, keeping the direct and
                    // configured routes.
                    log.error("Error with version update check: {}", ex.getMessage(), ex);
                }
            } catch (MalformedURLException ex) {
                // A malformed URL aborts the whole list, so the caller gets CtFxException instead
                // of any attempt.
                throw new CtFxException(ex);
            }
        }

        /**
         * Only parseability is checked; a null or non-numeric value logs a warning and returns
         * false.
         */
        private static boolean isValidPort(String port) {
            try {
                Integer.parseInt(port);
                return true;
            } catch (NumberFormatException ex) {
                log.warn("Ignoring configured proxy; invalid port: {}", port);
                return false;
            }
        }
    }
}

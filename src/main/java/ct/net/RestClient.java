/*
 * Sends one GET or POST of UTF-8 plain text to a fixed URL and returns the response body as a
 * string. Each call builds a fresh OkHttp client from the optional proxy and proxy authenticator,
 * then lets a subclass adjust it through configureClient before the request runs. Any non-2xx
 * status becomes an IOException.
 */
package ct.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain-text GET and POST to one address, directly or through a proxy (with its log-in).
 * Subclasses adjust the HTTP client, e.g. its TLS set-up.
 */
public class RestClient {

    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    private final URL url;
    private final Proxy proxy;
    private final Authenticator proxyAuthenticator;

    public RestClient(String source) throws MalformedURLException {
        this(source, null, null);
    }

    public RestClient(String source, Proxy proxy, Authenticator proxyAuthenticator) throws MalformedURLException {
        try {
            // Going through URI rejects malformed syntax, and toURL throws
            // IllegalArgumentException for a relative address such as "api/x"; both become
            // MalformedURLException, so callers handle one type.
            this.url = new URI(source).toURL();
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new MalformedURLException(source + ": " + e.getMessage());
        }
        this.proxy = proxy;
        this.proxyAuthenticator = proxyAuthenticator;
    }

    protected void configureClient(OkHttpClient.Builder builder) {
    }

    public String get() throws IOException {
        return call(new Request.Builder().url(url).get().build());
    }

    public String post(String body) throws IOException {
        return call(new Request.Builder().url(url).post(RequestBody.create(body, TEXT)).build());
    }

    private String call(Request request) throws IOException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (proxy != null) {
            builder.proxy(proxy);
        }
        if (proxyAuthenticator != null) {
            builder.proxyAuthenticator(proxyAuthenticator);
        }
        // Runs after the proxy settings, so a subclass sees them and can override them.
        configureClient(builder);
        // Try-with-resources closes the response, releasing the connection even when the status
        // check throws.
        try (Response response = builder.build().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            // The body is read fully into memory; a missing body yields null rather than an empty
            // string.
            return response.body() == null ? null : response.body().string();
        }
    }

    @Override
    public String toString() {
        return url + (proxy == null ? "" : " via " + proxy);
    }
}

/*
 * Builds an Apache HttpClient 5 classic client from settings gathered through fluent setters. Each
 * build() call turns the settings held at that moment into a new pooled connection manager and
 * client, so setters must run before build() to take effect. For TLS, either every certificate is
 * accepted with no hostname check, or the platform's default trust managers are used with each
 * X509 extended one wrapped in CapturingTrustManager. An optional header is added only to requests
 * whose route targets the exact scheme, host and port given to header().
 */
package io.moderne.cli.http;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.util.Timeout;
import org.jspecify.annotations.Nullable;

public class ModHttpClientBuilder {

    /**
     * False by default, so certificates are checked unless skipSsl(true) is called.
     */
    private boolean skipSsl = false;

    /**
     * Null leaves the library's default socket timeout in place; connectTimeout behaves the same
     * way for connecting.
     */
    private @Nullable Duration readTimeout = null;

    private @Nullable Duration connectTimeout = null;

    /**
     * Holds at most one interceptor, so each header() call replaces the one set before it.
     */
    private @Nullable HttpRequestInterceptor authRequestInterceptor;

    /**
     * The defaults of 20 per route and 200 in total apply unless maxConnections() changes them.
     */
    private int maxConnPerRoute = 20;

    private int maxConnTotal = 200;

    private static HttpClientConnectionManager connectionManager(
            boolean skipSsl,
            @Nullable Duration readTimeout,
            @Nullable Duration connectTimeout,
            int maxConnPerRoute,
            int maxConnTotal) {
        PoolingHttpClientConnectionManagerBuilder connManagerBuilder = PoolingHttpClientConnectionManagerBuilder.create()
                .setMaxConnPerRoute(maxConnPerRoute)
                .setMaxConnTotal(maxConnTotal);

        // A ConnectionConfig is built only when at least one timeout is set; otherwise the pool
        // keeps the library defaults for both timeouts.
        if (readTimeout != null || connectTimeout != null) {
            ConnectionConfig.Builder connectionConfigBuilder = ConnectionConfig.custom();
            if (readTimeout != null) {
                connectionConfigBuilder.setSocketTimeout(Timeout.of(readTimeout));
            }
            if (connectTimeout != null) {
                connectionConfigBuilder.setConnectTimeout(Timeout.of(connectTimeout));
            }
            connManagerBuilder.setDefaultConnectionConfig(connectionConfigBuilder.build());
        }

        TlsSocketStrategy strategy;
        try {
            // With skipSsl, any server certificate is accepted and the hostname verifier accepts
            // every name.
            if (skipSsl) {
                strategy = new DefaultClientTlsStrategy(
                        SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(),
                        HostnameVerificationPolicy.CLIENT,
                        NoopHostnameVerifier.INSTANCE);
            } else {
                // Wrap the system's X509 trust managers in CapturingTrustManager
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Passing a null KeyStore makes the factory use the JVM's default trust store.
                tmf.init((KeyStore) null);

                TrustManager[] systemTrustManagers = tmf.getTrustManagers();
                TrustManager[] wrappedManagers = new TrustManager[systemTrustManagers.length];

                // The wrapped array keeps the same length and order as the system array, and
                // managers that are not X509ExtendedTrustManager pass through unchanged.
                for (int i = 0; i < systemTrustManagers.length; i++) {
                    if (systemTrustManagers[i] instanceof X509ExtendedTrustManager) {
                        wrappedManagers[i] = new CapturingTrustManager((X509ExtendedTrustManager) systemTrustManagers[i]);
                    } else {
                        wrappedManagers[i] = systemTrustManagers[i];
                    }
                }

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null random
                // source lets the context pick its default SecureRandom.
                sslContext.init(null, wrappedManagers, null);

                strategy = new DefaultClientTlsStrategy(sslContext);
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Checked JCA failures are rethrown unchecked, so build() declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
        connManagerBuilder.setTlsSocketStrategy(strategy);
        return connManagerBuilder.build();
    }

    public ModHttpClientBuilder skipSsl(boolean skipSsl) {
        this.skipSsl = skipSsl;
        return this;
    }

    public ModHttpClientBuilder readTimeout(@Nullable Duration readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public ModHttpClientBuilder connectTimeout(@Nullable Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ModHttpClientBuilder maxConnections(int maxConnPerRoute, int maxConnTotal) {
        this.maxConnPerRoute = maxConnPerRoute;
        this.maxConnTotal = maxConnTotal;
        return this;
    }

    public ModHttpClientBuilder header(URI url, String headerName, String headerValue) {
        // Resolve the exact `HttpHost` (scheme + host name + port) of the base URI.
        HttpHost expectedHost = HttpHost.create(url);
        if (expectedHost.getPort() == -1) {
            expectedHost = new HttpHost(expectedHost.getSchemeName(), url.getHost(),
                    DefaultSchemePortResolver.INSTANCE.resolve(expectedHost));
        }
        // Copied into an effectively final local so the lambda can capture it.
        HttpHost authHeaderHttpHost = expectedHost;
        this.authRequestInterceptor = (HttpRequest request, EntityDetails entity, HttpContext context) -> {
            // The check uses the route's target host rather than the request text, so requests to
            // any other host, including redirect targets on a new route, do not get the header.
            HttpHost target = HttpClientContext.castOrCreate(context).getHttpRoute().getTargetHost();
            if (authHeaderHttpHost.equals(target)) {
                request.addHeader(headerName, headerValue);
            }
        };
        return this;
    }

    public CloseableHttpClient build() {
        HttpClientBuilder builder = HttpClients.custom()
                .useSystemProperties()
                .setRedirectStrategy(new ModRedirectStrategy())
                .setRetryStrategy(new ModRetryStrategy())
                .setConnectionManager(connectionManager(skipSsl, readTimeout, connectTimeout, maxConnPerRoute, maxConnTotal));
        // Added first so it runs ahead of the other request interceptors the builder installs.
        if (authRequestInterceptor != null) {
            builder.addRequestInterceptorFirst(authRequestInterceptor);
        }
        // Each build() creates its own connection manager, so two clients built from one builder
        // share no pool.
        return builder.build();
    }
}

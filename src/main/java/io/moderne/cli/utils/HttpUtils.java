package io.moderne.cli.utils;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.http.HttpClientSender;
import io.moderne.cli.http.ModHttpClientBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import kong.unirest.Unirest;

import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.utils.URIUtils;
import org.apache.hc.core5.http.HttpHost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.jspecify.annotations.Nullable;
import org.dorlerio.ipc.http.HttpSender;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpUtils {

    // Maximum duration the client should wait when establishing a connection to the server
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    // Maximum duration the client should wait on a single (blocking) read call to the server.
    public static final Duration READ_TIMEOUT = Duration.ofMinutes(2);

    // Maximum duration the client should wait for an upload to complete.
    public static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(15);

    public static HttpSender withReadTimeout(HttpSender client, Duration readTimeout) {
        // Every request field is copied unchanged except the read timeout.
        return r -> client.send(new HttpSender.Request(r.getUrl(), r.getEntity(), r.getMethod(),
                r.getRequestHeaders(), r.getConnectTimeout(), readTimeout));
    }

    public static HttpClientSender defaultHttpSender() {
        return new HttpClientSender(new ModHttpClientBuilder().build());
    }

    public static HttpClientSender tenantHttpSender(Tenant tenant) {
        ModHttpClientBuilder builder = new ModHttpClientBuilder();
        builder.skipSsl(tenant.isSkipSsl());
        if (tenant.getAuthorization() != null) {
            builder.header(URI.create(tenant.getApiHost().toString()), "Authorization", tenant.getAuthorization());
        }
        return new HttpClientSender(builder.build());
    }

    public static HttpClientSender artifactRepositoryHttpSender(@Nullable ArtifactRepository remoteRepository) {
        if (remoteRepository != null) {
            ModHttpClientBuilder builder = new ModHttpClientBuilder();
            builder.skipSsl(remoteRepository.isSkipSsl());
            if (remoteRepository.getAuthorization() != null) {
                builder.header(remoteRepository.getUrl(), remoteRepository.getAuthorization().getName(), remoteRepository.getAuthorization().getValue());
            }
            return new HttpClientSender(builder.build());
        }
        // A null repository gets the default sender, with no authorization and no skipSsl setting.
        return defaultHttpSender();
    }

    public static CloseableHttpClient artifactRepositoryHttpClient(@Nullable ArtifactRepository remoteRepository) {
        // The defaults are 50 connections per route and 50 in total.
        return artifactRepositoryHttpClient(remoteRepository, 50, 50);
    }

    public static CloseableHttpClient artifactRepositoryHttpClient(@Nullable ArtifactRepository remoteRepository, int maxConnPerRoute, int maxConnTotal) {
        // Unlike artifactRepositoryHttpSender, this client sets explicit connect and read
        // timeouts.
        ModHttpClientBuilder builder = new ModHttpClientBuilder()
                .maxConnections(maxConnPerRoute, maxConnTotal)
                .connectTimeout(CONNECT_TIMEOUT)
                .readTimeout(READ_TIMEOUT);
        if (remoteRepository != null) {
            builder.skipSsl(remoteRepository.isSkipSsl());
            if (remoteRepository.getAuthorization() != null) {
                builder.header(remoteRepository.getUrl(), remoteRepository.getAuthorization().getName(), remoteRepository.getAuthorization().getValue());
            }
        }
        return builder.build();
    }

    /**
     * Compare two URIs for equality, ignoring the user information, path, query, and fragment.
     *
     * @param url1 The first URI to compare.
     * @param url2 The second URI to compare.
     * @return true if the two URIs are equal, false otherwise.
     */
    public static boolean hostPortEquals(URI url1, URI url2) {
        return httpHostWithDefaultPort(url1).equals(httpHostWithDefaultPort(url2));
    }

    /**
     * Compare two URLs for equality, ignoring the user information, path, query, and fragment.
     *
     * @param url1 The first URI to compare.
     * @param url2 The second URI to compare.
     * @return true if the two URIs are equal, false otherwise.
     */
    public static boolean hostPortEquals(URL url1, URI url2) {
        try {
            return hostPortEquals(url1.toURI(), url2);
        } catch (URISyntaxException e) {
            // very unlikely that your URL is not a URI
            throw new IllegalArgumentException(e);
        }
    }

    private static HttpHost httpHostWithDefaultPort(URI url) {
        HttpHost host = URIUtils.extractHost(url);
        // A port of -1 means the URI gave no explicit port.
        if (host.getPort() == -1) {
            int port = DefaultSchemePortResolver.INSTANCE.resolve(host);
            return new HttpHost(host.getSchemeName(), host.getHostName(), port);
        } else {
            return host;
        }
    }

    /**
     * Configure the unirest client to not check the SSL certificate
     */
    public static void maybeSkipSsl(boolean skipSsl) {
        if (skipSsl) {
            try {
                Unirest.config().httpClient(HttpClients.custom()
                        .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                        .setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (TrustStrategy) (cert, authType) -> true).build())
                        .build());
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new CommandException("Unexpected error configuring the http client to skip the SSL verification", e);
            }
            Unirest.config().verifySsl(false);
        }
    }

    public static String urlWithPath(URL url, String path) {
        return urlWithPath(url.toString(), path);
    }

    public static String urlWithPath(URI url, String path) {
        return urlWithPath(url.toString(), path);
    }

    public static String urlWithPath(String url, String path) {
        // Process the path by splitting by slashes, encoding each segment, and rejoining
        String[] segments = path.split("/", -1);
        StringBuilder encodedPath = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encodedPath.append("/");
            }
            if (!segments[i].isEmpty()) {
                // URLEncoder applies form encoding, so the "+" it produces for a space is replaced
                // with "%20", and ":" or "@" are percent-encoded.
                encodedPath.append(encode(segments[i]).replace("+", "%20"));
            }
        }

        // Handle joining URL and encoded path with appropriate slash management
        String result = encodedPath.toString();
        if (url.endsWith("/")) {
            return result.startsWith("/") ? url + result.substring(1) : url + result;
        } else {
            return result.startsWith("/") ? url + result : url + "/" + result;
        }
    }

    static String encode(String value) {
        try {
            // The charset-name overload declares a checked exception, which is never thrown for
            // UTF-8.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to encode value: " + value, e);
        }
    }
}

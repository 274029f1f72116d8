/*
 * Adapts the shared HttpSender contract to an Apache HttpClient 5 classic client. Both public send
 * overloads end in one doSend. That method builds a request from the Request spec (method, URL,
 * headers, optional streamed body and per-request timeouts), executes it, and wraps the still-open
 * response in a Response whose close callback releases it. Failures become unchecked exceptions,
 * and TLS errors carry the certificate chain obtained from CapturingTrustManager. The captured
 * chain is cleared in a finally block whether the call succeeds or fails.
 */
package io.moderne.cli.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.util.Timeout;
import org.jspecify.annotations.Nullable;
import org.dorlerio.ipc.http.HttpSender;

@RequiredArgsConstructor
public class HttpClientSender implements HttpSender {
    /**
     * Supplied through the constructor that Lombok generates; nothing in this class closes it.
     */
    protected final CloseableHttpClient client;

    @Override
    public Response send(Request requestSpec) {
        return doSend(this.client, requestSpec, createBodyInputStream(requestSpec));
    }

    /**
     * Streams a body supplied by the caller with a known length and content type, instead of the
     * spec's byte-array entity.
     */
    public Response send(Request requestSpec, InputStream inputStream, long length, ContentType contentType) {
        return doSend(this.client, requestSpec, inputStream, length, contentType);
    }

    /**
     * A null or zero-length entity yields null, so doSend attaches no entity at all rather than an
     * empty one.
     */
    private @Nullable InputStream createBodyInputStream(Request requestSpec) {
        if (requestSpec.getEntity() != null && requestSpec.getEntity().length > 0) {
            return new ByteArrayInputStream(requestSpec.getEntity());
        }
        return null;
    }

    private Response doSend(CloseableHttpClient client, Request requestSpec, @Nullable InputStream body) {
        // Length and content type stay null here, so the body goes out with unknown length and its
        // type must come from a single Content-Type header in the spec.
        return doSend(client, requestSpec, body, null, null);
    }

    private Response doSend(CloseableHttpClient client, Request requestSpec,
                           @Nullable InputStream body, @Nullable Long contentLength, @Nullable ContentType contentType) {
        try {
            HttpUriRequestBase request = new HttpUriRequestBase(requestSpec.getMethod().toString(),
                    requestSpec.getUrl().toURI());

            request.setHeaders(requestSpec.getRequestHeaders().entrySet().stream()
                    .map(it -> new BasicHeader(it.getKey(), it.getValue()))
                    .toArray(Header[]::new));

            if (body != null) {
                // A body needs a content type, either as the argument or as exactly one
                // Content-Type header. If there is no argument and there are zero or two such
                // headers, the request is rejected before any network call.
                if (contentType == null && request.getHeaders("Content-Type").length != 1) {
                    throw new IllegalArgumentException("Content type is required when providing a body InputStream");
                }
                // With a known length the entity declares it; otherwise the entity reports an
                // unknown length and the client streams it without a fixed size.
                if (contentLength != null) {
                    request.setEntity(new InputStreamEntity(body, contentLength, contentType));
                } else {
                    request.setEntity(new InputStreamEntity(body, contentType));
                }
            }

            // Only the timeouts set on the spec are put into this request's config; unset ones are
            // left out of it.
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
            if (requestSpec.getConnectTimeout() != null) {
                requestConfigBuilder.setConnectTimeout(Timeout.of(requestSpec.getConnectTimeout()));
            }
            if (requestSpec.getReadTimeout() != null) {
                requestConfigBuilder.setResponseTimeout(Timeout.of(requestSpec.getReadTimeout()));
            }
            request.setConfig(requestConfigBuilder.build());

            // executeOpen leaves the response open so its body can be streamed. The close callback
            // below is what releases it, so callers must close the Response.
            ClassicHttpResponse response = client.executeOpen(null, request, null);

            // Case-insensitive keys let callers look up "content-type" or "Content-Type" alike.
            // Repeated headers are collected in arrival order under one key.
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : response.getHeaders()) {
                responseHeaders.computeIfAbsent(header.getName(), k -> new ArrayList<>())
                        .add(header.getValue());
            }
            InputStream responseBodyStream = response.getEntity() != null ? response.getEntity().getContent() : null;

            // An IOException from closing is swallowed, so closing a Response never throws.
            return new Response(response.getCode(), responseBodyStream, responseHeaders, () -> {
                try {
                    response.close();
                } catch (IOException ignored) {
                }
            });
        } catch (SSLException e) {
            // The exception gets the spec's method and URL, plus whatever chain was recorded
            // during the failed handshake, which may be null.
            throw new SslConnectionException(
                    requestSpec.getMethod().toString(),
                    requestSpec.getUrl(),
                    e,
                    CapturingTrustManager.getAndClearCapturedChain());
        } catch (ConnectTimeoutException e) {
            // Caught ahead of the general IOException, so connect failures get their own message
            // naming the host, method and URL.
            throw new UncheckedIOException("Connection timed out. Could not connect to " +
                    requestSpec.getUrl().getHost() + ". The server may be down, " +
                    "unreachable, or blocked by a firewall. [" + requestSpec.getMethod() + " " +
                    requestSpec.getUrl() + "]", e);
        } catch (SocketTimeoutException e) {
            throw new UncheckedIOException("Read timed out. The server at " +
                    requestSpec.getUrl().getHost() + " did not respond in time. " +
                    "The server may be overloaded or the operation is taking too long. [" +
                    requestSpec.getMethod() + " " + requestSpec.getUrl() + "]", e);
        } catch (IOException e) {
            // Any other I/O failure is rethrown unchecked with its original message.
            throw new UncheckedIOException(e.getMessage(), e);
        } catch (URISyntaxException e) {
            // A URL that cannot be converted to a URI is reported as an argument error, not an I/O
            // error.
            throw new IllegalArgumentException(e);
        } finally {
            // Runs on success and on every failure path, so no captured chain is left over for a
            // later request.
            CapturingTrustManager.clearCapturedChain();
        }
    }
}

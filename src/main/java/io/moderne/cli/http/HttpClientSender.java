/*
 * Sends rewrite-ipc HttpSender requests through an Apache CloseableHttpClient and wraps the
 * replies. Both send overloads funnel into doSend, which copies the headers, attaches an optional
 * streamed body, applies per-request timeouts and executes the call. It then packs the headers and
 * the still-open body into a Response whose close callback releases the HTTP response. Failures
 * are rethrown unchecked, and TLS errors carry the chain captured by CapturingTrustManager, which
 * is cleared after every call.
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

/**
 * Adapts an Apache HttpClient to the rewrite-ipc HttpSender interface.
 */
@RequiredArgsConstructor
public class HttpClientSender implements HttpSender {

    /**
     * Held for the sender's lifetime; nothing here closes it.
     */
    protected final CloseableHttpClient client;

    @Override
    public Response send(Request requestSpec) {
        // This path passes no length or content type, so a non-empty entity needs exactly one
        // Content-Type header in the request headers.
        return doSend(client, requestSpec, createBodyInputStream(requestSpec));
    }

    /**
     * Streaming variant for bodies not held in memory; the caller supplies the length and the
     * content type.
     */
    public Response send(Request requestSpec, InputStream inputStream, long length, ContentType contentType) {
        return doSend(client, requestSpec, inputStream, length, contentType);
    }

    private @Nullable InputStream createBodyInputStream(Request requestSpec) {
        // A null or zero-length entity yields no stream, so the request goes out without a body.
        if (requestSpec.getEntity() != null && requestSpec.getEntity().length > 0) {
            return new ByteArrayInputStream(requestSpec.getEntity());
        }
        return null;
    }

    private Response doSend(CloseableHttpClient client, Request requestSpec, @Nullable InputStream body) {
        return doSend(client, requestSpec, body, null, null);
    }

    private Response doSend(CloseableHttpClient client, Request requestSpec, @Nullable InputStream body, @Nullable Long contentLength, @Nullable ContentType contentType) {
        try {
            HttpUriRequestBase request = new HttpUriRequestBase(requestSpec.getMethod().toString(), requestSpec.getUrl().toURI());

            request.setHeaders(
                requestSpec.getRequestHeaders().entrySet().stream()
                    .<Header>map(it -> new BasicHeader(it.getKey(), it.getValue()))
                    .toArray(Header[]::new)
            );

            // A body is attached whenever a stream is given, whatever available() reports.
            if (body != null) {
                // An explicit type wins; otherwise exactly one Content-Type request header is
                // required, so zero or two such headers both throw.
                if (contentType == null && request.getHeaders("Content-Type").length != 1) {
                    throw new IllegalArgumentException("Content type is required when providing a body InputStream");
                }
                if (contentLength != null) {
                    request.setEntity(new InputStreamEntity(body, contentLength, contentType));
                } else {
                    request.setEntity(new InputStreamEntity(body, contentType));
                }
            }

            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
            // Timeouts missing from the spec are left unset in the builder rather than forced to a
            // value.
            if (requestSpec.getConnectTimeout() != null) {
                requestConfigBuilder.setConnectTimeout(Timeout.of(requestSpec.getConnectTimeout()));
            }
            if (requestSpec.getReadTimeout() != null) {
                requestConfigBuilder.setResponseTimeout(Timeout.of(requestSpec.getReadTimeout()));
            }
            request.setConfig(requestConfigBuilder.build());

            // executeOpen leaves the response and its connection open; ownership passes to the
            // returned Response, which must be closed.
            ClassicHttpResponse response = client.executeOpen(null, request, null);

            // Case-insensitive keys make lookups ignore header case; repeated headers keep their
            // order, so two Set-Cookie lines become one key with a two-element list.
            Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : response.getHeaders()) {
                responseHeaders.computeIfAbsent(header.getName(), k -> new ArrayList<>()).add(header.getValue());
            }

            // The stream is handed over unread; a body-less response gives null.
            InputStream responseBodyStream = response.getEntity() != null
                ? response.getEntity().getContent()
                : null;

            return new Response(
                response.getCode(),
                responseBodyStream,
                responseHeaders,
                () -> {
                    // Close errors are swallowed so releasing a response never throws.
                    try {
                        response.close();
                    } catch (IOException ignored) {
                    }
                }
            );
        } catch (SSLException e) {
            // SSLException is an IOException, so it must be caught before the generic IOException
            // branch to keep the captured chain.
            throw new SslConnectionException(
                requestSpec.getMethod().toString(),
                requestSpec.getUrl(),
                e,
                CapturingTrustManager.getAndClearCapturedChain());
        } catch (ConnectTimeoutException e) {
            // Caught before SocketTimeoutException so connect-stage timeouts are not
            // labeled as read timeouts.
            throw new UncheckedIOException(
                "Connection timed out. Could not connect to " + requestSpec.getUrl().getHost()
                    + ". The server may be down, unreachable, or blocked by a firewall. ["
                    + requestSpec.getMethod() + " " + requestSpec.getUrl() + "]",
                e);
        } catch (SocketTimeoutException e) {
            throw new UncheckedIOException(
                "Read timed out. The server at " + requestSpec.getUrl().getHost()
                    + " did not respond in time. The server may be overloaded or the operation is taking too long. ["
                    + requestSpec.getMethod() + " " + requestSpec.getUrl() + "]",
                e);
        } catch (IOException e) {
            // Any other I/O failure is rethrown unchecked with its original message.
            throw new UncheckedIOException(e.getMessage(), e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // Runs on every exit, so a chain captured here cannot leak into a later request's
            // error; the SSL branch has already taken its copy.
            CapturingTrustManager.clearCapturedChain();
        }
    }
}

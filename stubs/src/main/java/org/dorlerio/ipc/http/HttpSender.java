// Stand-in for the outside refactoring engine's HttpSender: only the members this program calls.
// Request builders really build JSON and multipart/form-data bodies.
package org.dorlerio.ipc.http;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@FunctionalInterface
public interface HttpSender {
    Response send(Request request);

    default Request.Builder get(String url) {
        return new Request.Builder(this, url, Method.GET);
    }

    default Request.Builder post(String url) {
        return new Request.Builder(this, url, Method.POST);
    }

    enum Method {
        GET, HEAD, POST, PUT, DELETE, PATCH
    }

    @Getter
    class Request {
        private final URL url;
        private final byte[] entity;
        private final Method method;
        private final Map<String, String> requestHeaders;
        private final Duration connectTimeout;
        private final Duration readTimeout;

        public Request(URL url, byte[] entity, Method method, Map<String, String> requestHeaders,
                       Duration connectTimeout, Duration readTimeout) {
            this.url = url;
            this.entity = entity;
            this.method = method;
            this.requestHeaders = requestHeaders;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public static class Builder {
            private final HttpSender sender;
            private final String url;
            private final Method method;
            private final Map<String, String> headers = new LinkedHashMap<>();
            private byte[] entity = new byte[0];
            private @Nullable String boundary;
            private final ByteArrayOutputStream multipart = new ByteArrayOutputStream();

            Builder(HttpSender sender, String url, Method method) {
                this.sender = sender;
                this.url = url;
                this.method = method;
            }

            public Builder withHeader(String name, String value) {
                headers.put(name, value);
                return this;
            }

            public Builder acceptJson() {
                return withHeader("Accept", "application/json");
            }

            public Builder withJsonContent(String json) {
                headers.put("Content-Type", "application/json");
                entity = json.getBytes(StandardCharsets.UTF_8);
                return this;
            }

            public Builder withMultipartContent(String contentType, String name, String content) {
                return part("Content-Disposition: form-data; name=\"" + name + "\"\r\nContent-Type: " + contentType,
                        content.getBytes(StandardCharsets.UTF_8));
            }

            public Builder withMultipartFile(Path file, String name) {
                try {
                    return part("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getFileName() +
                                "\"\r\nContent-Type: application/octet-stream", Files.readAllBytes(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            private Builder part(String partHeaders, byte[] body) {
                if (boundary == null) {
                    boundary = UUID.randomUUID().toString();
                    headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
                }
                multipart.writeBytes(("--" + boundary + "\r\n" + partHeaders + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                multipart.writeBytes(body);
                multipart.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
                return this;
            }

            public Request build() {
                byte[] body = entity;
                if (boundary != null) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    all.writeBytes(multipart.toByteArray());
                    all.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    body = all.toByteArray();
                }
                try {
                    return new Request(URI.create(url).toURL(), body, method, Collections.unmodifiableMap(headers),
                            Duration.ofSeconds(30), Duration.ofSeconds(60));
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(url, e);
                }
            }

            public Response send() {
                return sender.send(build());
            }
        }
    }

    class Response implements AutoCloseable {
        @Getter
        private final int code;
        private final @Nullable InputStream body;
        @Getter
        private final Map<String, List<String>> headers;
        private final Runnable onClose;

        public Response(int code, @Nullable InputStream body, Runnable onClose) {
            this(code, body, Map.of(), onClose);
        }

        public Response(int code, @Nullable InputStream body, Map<String, List<String>> headers, Runnable onClose) {
            this.code = code;
            this.body = body;
            this.headers = headers;
            this.onClose = onClose;
        }

        public boolean isSuccessful() {
            return code >= 200 && code < 300;
        }

        public InputStream getBody() {
            return body == null ? InputStream.nullInputStream() : body;
        }

        public byte[] getBodyAsBytes() {
            try (InputStream in = getBody()) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                close();
            }
        }

        @Override
        public void close() {
            onClose.run();
        }
    }
}

// Stand-in for the outside refactoring engine's HttpUrlConnectionSender: sends requests with java.net.HttpURLConnection.
package org.dorlerio.ipc.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpUrlConnectionSender implements HttpSender {

    @Override
    public Response send(Request request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
            connection.setRequestMethod(request.getMethod().name());
            connection.setConnectTimeout((int) request.getConnectTimeout().toMillis());
            connection.setReadTimeout((int) request.getReadTimeout().toMillis());
            request.getRequestHeaders().forEach(connection::setRequestProperty);
            if (request.getEntity() != null && request.getEntity().length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getEntity());
                }
            }
            int code = connection.getResponseCode();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            connection.getHeaderFields().forEach((k, v) -> {
                if (k != null) {
                    headers.put(k, v);
                }
            });
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, body, headers, connection::disconnect);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

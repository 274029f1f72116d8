package io.moderne.cli.http;

import io.moderne.cli.utils.HttpUtils;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

import org.dorlerio.ipc.http.HttpSender;

@Value
@With
@AllArgsConstructor
public class UnirestHttpSender implements HttpSender {

    boolean skipSsl;
    Duration connectionTimeout;
    Duration socketTimeout;

    /**
     * Defaults to 10 s to connect and 60 s for socket reads.
     */
    public UnirestHttpSender(boolean skipSsl) {
        this(skipSsl, Duration.ofMillis(10_000), Duration.ofMillis(60_000));
    }

    @Override
    public Response send(Request requestSpec) {
        // Runs before each request so the skip-SSL setting applies to this send.
        HttpUtils.maybeSkipSsl(skipSsl);

        HttpRequestWithBody request = Unirest.request(
                        requestSpec.getMethod().toString(),
                        requestSpec.getUrl().toString())
                .headers(requestSpec.getRequestHeaders())
                .connectTimeout((int) connectionTimeout.toMillis())
                .socketTimeout((int) socketTimeout.toMillis());

        try {
            HttpResponse<byte[]> response;
            // An empty entity sends the request with no body at all.
            if (requestSpec.getEntity().length > 0) {
                response = request.body(requestSpec.getEntity()).asBytes();
            } else {
                response = request.asBytes();
            }

            // Treat a missing body as an empty one
            byte[] body = response.getBody();
            if (body == null) {
                body = new byte[0];
            }
            return new Response(response.getStatus(), new ByteArrayInputStream(body), () -> {
            });
        } catch (UnirestException e) {
            // Transport failures do not throw: they come back as status -1 with the exception
            // message as the body.
            return new Response(-1, new ByteArrayInputStream(e.getMessage().getBytes()), () -> {
            });
        }
    }
}

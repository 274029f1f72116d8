package io.moderne.cli.http;

import java.io.IOException;
import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * Thrown by {@link HttpTransferManager} when a request returns an error HTTP status.
 * <p>
 * The message carries the request URL, the status code and, when present, the
 * leading text of the response body.
 */
public final class HttpStatusException extends IOException {
    private final int statusCode;

    /**
     * Package-private, so only this package creates it. A null or blank body is left out, giving
     * e.g. "Request to <url> failed with HTTP status 404".
     */
    HttpStatusException(URI url, int statusCode, @Nullable String body) {
        super("Request to " + url + " failed with HTTP status " + statusCode +
                (body == null || body.isBlank() ? "" : ", response body:\n" + body));
        this.statusCode = statusCode;
    }

    /**
     * Lets callers branch on the status, e.g. 404 versus 500, without parsing the message.
     */
    public int statusCode() {
        return statusCode;
    }
}

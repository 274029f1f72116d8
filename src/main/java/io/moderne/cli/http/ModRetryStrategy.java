/*
 * Retries responses with status 429, 503 and 529 up to 10 times, waiting one second between
 * attempts unless the server's Retry-After header gives another delay. The exception classes
 * passed to DefaultHttpRequestRetryStrategy are the ones it treats as not retriable. So timeouts
 * (InterruptedIOException), unknown hosts, refused or closed connections, unreachable routes and
 * TLS failures fail at once instead of being retried.
 */
package io.moderne.cli.http;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.util.TimeValue;

class ModRetryStrategy extends DefaultHttpRequestRetryStrategy {
    public ModRetryStrategy() {
        super(10,
                TimeValue.ofSeconds(1),
                Arrays.asList(
                        InterruptedIOException.class,
                        UnknownHostException.class,
                        ConnectException.class,
                        ConnectionClosedException.class,
                        NoRouteToHostException.class,
                        SSLException.class),
                // Includes the non-standard 529 status code
                Arrays.asList(429, 503, 529));
    }
}

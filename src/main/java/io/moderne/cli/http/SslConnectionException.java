/*
 * Unchecked exception for a failed TLS connection. It keeps the host, a short description of the
 * request and, when available, the server's certificate chain, so callers can report or inspect
 * the rejected certificates. Lombok generates a getter for each field.
 */
package io.moderne.cli.http;

import java.io.UncheckedIOException;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

@Getter
public class SslConnectionException extends UncheckedIOException {
    private final String host;
    private final String request;
    private final X509Certificate @Nullable [] serverCertificateChain;

    public SslConnectionException(String method, URL url, SSLException cause, X509Certificate @Nullable [] serverCertificateChain) {
        super("SSL connection to " + url.getHost() + " failed: " + cause.getMessage(), cause);
        this.host = url.getHost();
        this.request = method + " https://" + host + url.getPath();
        this.serverCertificateChain = serverCertificateChain;
    }

    @Override
    public SSLException getCause() {
        return (SSLException) super.getCause();
    }
}

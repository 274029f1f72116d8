/*
 * Wraps an X509ExtendedTrustManager so that each server certificate check first records the
 * presented chain in a thread-local slot, then defers to the wrapped manager, whose decision and
 * exceptions pass through unchanged. Client checks and accepted issuers are plain delegation. Code
 * on the handshaking thread reads the chain with getAndClearCapturedChain after a failure, or
 * empties the slot with clearCapturedChain beforehand so that a chain from an earlier connection
 * on that thread is not reported.
 */
package io.moderne.cli.http;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jspecify.annotations.Nullable;

/**
 * Delegates every check to the system trust manager and keeps, per thread, the certificate chain the
 * server presented last, so a failed handshake can report what it was shown.
 */
public class CapturingTrustManager extends X509ExtendedTrustManager {
    /**
     * The slot is per thread so that concurrent handshakes never see each other's chain. It holds
     * only the latest chain and is null until a server check runs.
     */
    private static final ThreadLocal<X509Certificate @Nullable []> capturedChain = new ThreadLocal<>();

    private final X509ExtendedTrustManager delegate;

    public CapturingTrustManager(X509ExtendedTrustManager delegate) {
        this.delegate = delegate;
    }

    public static X509Certificate @Nullable [] getAndClearCapturedChain() {
        X509Certificate[] chain = capturedChain.get();
        // Removing the chain after reading it keeps one chain from being reported twice on the
        // same thread.
        capturedChain.remove();
        return chain;
    }

    public static void clearCapturedChain() {
        capturedChain.remove();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // The chain is stored before delegating so it is kept even when the delegate throws
        // CertificateException.
        capturedChain.set(chain);
        delegate.checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        capturedChain.set(chain);
        delegate.checkServerTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        capturedChain.set(chain);
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        delegate.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}

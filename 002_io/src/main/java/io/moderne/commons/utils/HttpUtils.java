/*
 * When the flag is set, replaces the shared Unirest client with an Apache HTTP client that accepts
 * every certificate chain and every host name. It then also turns off Unirest's own SSL
 * verification. The change is global to Unirest, and nothing happens when the flag is false.
 */
package io.moderne.commons.utils;

import io.moderne.cli.CommandException;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import kong.unirest.Unirest;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Configure the unirest client to not check the SSL certificate
     */
    public static void maybeSkipSsl(boolean skipSsl) {
        if (skipSsl) {
            try {
                // The trust strategy returns true for any chain and authType, and the no-op
                // verifier accepts any host name.
                Unirest.config().httpClient(HttpClients.custom()
                        .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                        .setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (TrustStrategy) (cert, authType) -> true).build())
                        .build());
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // The checked exceptions from building the SSL context are wrapped in one
                // unchecked CommandException for callers.
                throw new CommandException("Unexpected error configuring the http client to skip the SSL verification", e);
            }
            Unirest.config().verifySsl(false);
        }
    }
}

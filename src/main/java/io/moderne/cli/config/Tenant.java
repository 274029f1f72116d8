/*
 * Holds the settings for one tenant: a host URL, an optional explicit API URL, an authorization
 * value and an SSL-skip flag. Instances are immutable and changed through generated with-methods;
 * only the host counts for equality.
 */
package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.With;
import org.dorlerio.internal.lang.Nullable;

@Value @AllArgsConstructor @With
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Tenant {
    /**
     * Two tenants with the same host are equal even if their credentials or API URLs differ.
     */
    @EqualsAndHashCode.Include
    URL host; // the URL of the Moderne tenant
    @Nullable
    URL apiHost; // this can be set explicitly if the URL of the api is not simply api.<host>
    @Nullable
    String authorizationHeaderValue;
    boolean skipSsl;

    public @Nullable String getAuthorization() {
        return authorizationHeaderValue;
    }

    /**
     * Returns the same value as getAuthorization.
     */
    public @Nullable String getApiToken() {
        return authorizationHeaderValue;
    }

    public URL getApiHost() {
        if (apiHost == null) {
            try {
                // Keeps the scheme and prefixes the host name with "api."; any port or path on the
                // host URL is dropped.
                return URI.create(host.getProtocol() + "://api." + host.getHost()).toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apiHost;
    }
}

/*
 * Holds the connection settings for one tenant and maps them to and from the tenant.* keys of a
 * configuration file through the CONFIGURED property, which yields null when no host is stored.
 * Lombok makes the class immutable with getters and with-copies. The hand-written getApiHost and
 * getAuthBaseUrl replace the generated getters and derive a value from the host when none is
 * stored. Equality and hashing use only the host, and checkIsDx sends a live request to the tenant
 * to probe it.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandName;
import io.moderne.cli.graphql.GraphqlRequest;

import java.net.URI;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.With;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

@Value
@With
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Tenant {
    /**
     * Matches a host that is exactly one label of letters, digits or hyphens in front of the fixed
     * domain; group 1 is that label, and a host with more labels in front does not match.
     */
    private static final Pattern MODERNE_TENANT_DOMAIN = Pattern.compile("^([a-zA-Z0-9-]+)\\.moderne\\.io$");

    private static final UriProperty TENANT_HOST = new UriProperty("tenant.host");
    private static final UriProperty TENANT_API_HOST = new UriProperty("tenant.apiHost");

    public static final RequiredProperty<Tenant> CONFIGURED = RequiredProperty.require(new Property<Tenant>() {
        final Property<String> authorization = new StringProperty("tenant.authorization");
        final Property<Boolean> skipSsl = new BooleanProperty("tenant.skipSsl");
        final UriProperty authBaseUrl = new UriProperty("tenant.authBaseUrl");

        @Override
        protected @Nullable Tenant load(Path configFile) {
            URI hostUrl = TENANT_HOST.load(configFile);
            // A missing host means no tenant at all, even if other tenant keys are present; a
            // missing skipSsl key reads as false.
            return hostUrl == null ? null : new Tenant(
                    hostUrl,
                    TENANT_API_HOST.load(configFile),
                    authBaseUrl.load(configFile),
                    authorization.load(configFile),
                    Boolean.TRUE.equals(skipSsl.load(configFile))
            );
        }

        @Override
        protected void save(@Nullable Tenant tenant, Path configFile) {
            // Writes through the getters, so a derived API host and auth URL (with its added
            // slash) get stored even if they were never set; a null tenant passes null to every
            // key.
            TENANT_HOST.save(tenant == null ? null : tenant.getHost(), configFile);
            TENANT_API_HOST.save(tenant == null ? null : tenant.getApiHost(), configFile);
            authBaseUrl.save(tenant == null ? null : tenant.getAuthBaseUrl(), configFile);
            skipSsl.save(tenant == null ? null : tenant.isSkipSsl(), configFile);
            authorization.save(tenant == null ? null : tenant.getAuthorization(), configFile);
        }
    }, "No Moderne tenant has been configured", "Run @|bold " + CommandName.get() + " config moderne edit|@ to add a tenant configuration.");

    @EqualsAndHashCode.Include
    URI host;

    @Nullable
    URI apiHost;

    @Nullable
    URI authBaseUrl;

    @Nullable
    String authorization;

    boolean skipSsl;

    /**
     * Gets the API host (e.g., https://api.acme.moderne.io)
     * Creates from the host if we aren't configured to explicitly set it
     * (e.g., https://acme.moderne.io)
     */
    public URI getApiHost() {
        if (apiHost == null) {
            return URI.create(host.getScheme() + "://api." + host.getHost());
        } else {
            return apiHost;
        }
    }

    /**
     * Gets the authentication base URL (e.g. https://login.acme.moderne.io/auth/realms/acme/).
     * If not defined, we attempt to create it from the host automatically.
     */
    @Nullable
    public URI getAuthBaseUrl() {
        if (authBaseUrl == null) {
            Matcher matcher = MODERNE_TENANT_DOMAIN.matcher(host.getHost());
            if (matcher.matches()) {
                // The matched label is used twice, once as the login subdomain and once as the
                // realm name.
                return URI.create(String.format("https://login.%1$s.moderne.io/auth/realms/%1$s/", matcher.group(1)));
            } else {
                // If we don't know what it should be, it is best to ask for it:
                return null;
            }
        } else {
            // A stored URL is returned with its path ending in a slash, so /auth/realms/x comes
            // back as /auth/realms/x/.
            if (!authBaseUrl.getPath().endsWith("/")) {
                return URI.create(authBaseUrl + "/");
            }
            return authBaseUrl;
        }
    }

    /**
     * Checks to see if the host is a DX instance.
     * Requires a call to the tenant, and should be used judiciously.
     */
    public boolean checkIsDx() {
        @Language("graphql") String query = "query {\n" +
                "  accessTokens {\n" +
                "    id\n" +
                "    description\n" +
                "    created\n" +
                "  }\n" +
                "}";
        try {
            // Probes with a copy that keeps the host, the possibly derived API host and skipSsl,
            // but leaves out the authorization and auth URL.
            GraphqlRequest req = new GraphqlRequest(query, "", new Tenant(this.getHost(), this.getApiHost(), null, null, this.isSkipSsl()));
            // Any exception or error from building or sending the request gives false; only a
            // received response gives true.
            req.firstResponse();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}

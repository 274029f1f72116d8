/*
 * Holds the connection settings for one tenant and reads and writes them under the tenant.*
 * configuration keys through CONFIGURED, which raises an error when no host is set. When the API
 * host or auth base URL is missing, the getters derive it from the host. Equality and hashing use
 * only the host, so two tenants that differ only in token or flags compare equal. checkIsDx probes
 * the API with an unauthenticated request.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandName;
import io.moderne.cli.graphql.GraphqlRequest;

import java.net.URI;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import lombok.With;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

@Value
@With
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class Tenant {
    private static final UriProperty TENANT_HOST = new UriProperty("tenant.host");

    private static final UriProperty TENANT_API_HOST = new UriProperty("tenant.apiHost");

    /**
     * Captures the single subdomain label in front of the fixed domain suffix; hosts with deeper
     * subdomains contain dots in that position and do not match.
     */
    private static final Pattern MODERNE_TENANT_DOMAIN = Pattern.compile("^([a-zA-Z0-9-]+)\\.moderne\\.io$");

    public static final RequiredProperty<Tenant> CONFIGURED = RequiredProperty.require(
            new Property<Tenant>() {
                final Property<String> authorization = new StringProperty("tenant.authorization");
                final Property<Boolean> skipSsl = new BooleanProperty("tenant.skipSsl");
                final UriProperty authBaseUrl = new UriProperty("tenant.authBaseUrl");

                @Override
                protected @Nullable Tenant load(Path configFile) {
                    URI hostUrl = TENANT_HOST.load(configFile);
                    // Without a host the whole tenant counts as unconfigured, even if other
                    // tenant.* keys are present; an absent skipSsl reads as false.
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
                    // Saving null passes null for every key; the getters used here return the
                    // derived API host and auth base URL, so those derived values are written back
                    // too.
                    TENANT_HOST.save(tenant == null ? null : tenant.getHost(), configFile);
                    TENANT_API_HOST.save(tenant == null ? null : tenant.getApiHost(), configFile);
                    authBaseUrl.save(tenant == null ? null : tenant.getAuthBaseUrl(), configFile);
                    skipSsl.save(tenant == null ? null : tenant.isSkipSsl(), configFile);
                    authorization.save(tenant == null ? null : tenant.getAuthorization(), configFile);
                }
            },
            "No Moderne tenant has been configured",
            "Run @|bold " + CommandName.get() + " config moderne edit|@ to add a tenant configuration."
    );

    @EqualsAndHashCode.Include
    URI host;
    @Nullable URI apiHost;
    @Nullable URI authBaseUrl;
    @Nullable String authorization;
    boolean skipSsl;

    public URI getApiHost() {
        if (apiHost == null) {
            // Keeps the scheme and prefixes the host name with "api."; any port or path in the
            // host URI is dropped.
            return URI.create(host.getScheme() + "://api." + host.getHost());
        }
        return apiHost;
    }

    public @Nullable URI getAuthBaseUrl() {
        if (authBaseUrl == null) {
            Matcher matcher = MODERNE_TENANT_DOMAIN.matcher(host.getHost());
            // For a matching host, the captured subdomain fills both the login host and the realm
            // name; any other host with no explicit value gets null.
            if (matcher.matches()) {
                return URI.create(String.format("https://login.%1$s.moderne.io/auth/realms/%1$s/", matcher.group(1)));
            }
            return null;
        }
        // Ensures a trailing slash, so relative paths resolve beneath the base instead of
        // replacing its last segment.
        return authBaseUrl.getPath().endsWith("/") ? authBaseUrl : URI.create(authBaseUrl + "/");
    }

    /**
     * Checks whether an access tokens query against this tenant, sent without
     * authorization, succeeds.
     */
    public boolean checkIsDx() {
        @Language("graphql")
        String query = "query {\n" +
                "  accessTokens {\n" +
                "    id\n" +
                "    description\n" +
                "    created\n" +
                "  }\n" +
                "}";
        try {
            // The probe uses a copy of this tenant with no authorization, no auth base URL and
            // empty variables; any Throwable, including a CommandException raised on GraphQL or
            // HTTP errors, counts as failure.
            new GraphqlRequest(query, "", new Tenant(getHost(), getApiHost(), null, null, isSkipSsl()))
                    .firstResponse();
        } catch (Throwable e) {
            return false;
        }
        return true;
    }
}

/*
 * Sends a GraphQL query and its variables as a JSON POST to a tenant's API host, then unwraps the
 * reply. response() builds the request from the query, variables, optional auth email, and the
 * endpoint and query parameters held on the instance. It turns a 401, GraphQL errors and other
 * failed statuses into CommandException; fatalException adds an API Explorer link and a curl
 * command as hints. The typed helpers each go through response() and reshape its first data value,
 * the last two via one shared Jackson mapper. setEndpoint only changes the target if it is called
 * before response().
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.dorlerio.internal.lang.Nullable;

public class GraphqlRequest {
    /**
     * Binds through property-based constructors, matches names case-insensitively and ignores
     * unknown properties, so extra server fields never fail a conversion; java.time values are
     * also supported.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(
                    new JavaTimeModule(),
                    new ParameterNamesModule()
            )
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Language("graphql")
    private final String query;
    private final String variables;
    private final Tenant tenant;
    @Nullable
    private final String authEmail;
    /**
     * Defaults are replaced together by setEndpoint; while queryParams stays empty, getUrl adds no
     * "?" part.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        this(query, variables, tenant, null);
    }

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    /**
     * A missing data value becomes an empty list rather than null; otherwise each map in the
     * returned list is passed through map in order.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        if (responseValues == null) {
            return Collections.emptyList();
        }
        return responseValues.stream().map(map).collect(Collectors.toList());
    }

    /**
     * The first data value is cast unchecked to a list of maps; null when response() gives null.
     */
    public @Nullable <R> List<Map<String, R>> responseValues() {
        //noinspection unchecked
        return response();
    }

    /**
     * Prepends a slash when missing, so "graphql" becomes "/graphql", and returns this so the call
     * can be chained before response().
     */
    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }

        this.endpoint = endpoint;
        this.queryParams = queryParams;

        return this;
    }

    @Nullable
    public <R> R response() {
        // The tenant's SSL setting is applied before the request is sent.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = Unirest.post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", tenant.getAuthorizationHeaderValue())
                .body(graphqlPostBody(query, variables));

        // Sent only when an email was given; toCurlString follows the same rule.
        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }

        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request.asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
        });

        // Checked before reading the body, so a bad token gets its own message whatever the body
        // holds.
        if (response.getStatus() == 401) {
            throw new CommandException("Invalid API Token", Ansi.ansi().a("Check your API Token with ")
                    .bold().a("mod config moderne").boldOff().toString());
        }

        //noinspection DataFlowIssue
        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // An empty body gives null rather than an error on a success status.
        if (responseBody == null && response.isSuccess()) {
            return null;
        }
        // GraphQL errors are checked before the HTTP status, so they are reported even on a
        // success status; each message becomes a " - " line.
        if (responseBody != null && responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody
                    .getErrors()
                    .stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));

            throw fatalException(String.format("Received an HTTP %d response with GraphQL errors on response while calling %s.\n%s",
                    response.getStatus(), url, errors));
        }

        // For a failed status without GraphQL errors, the raw body is appended when the response
        // carries a parsing error.
        if (!response.isSuccess()) {
            throw fatalException(String.format("Received an HTTP %d response while calling %s.%s",
                    response.getStatus(), url, response.getParsingError().map(err -> "\n" + err.getOriginalBody()).orElse("")));
        }

        // responseBody is non-null here: a null body returned above on success and threw on
        // failure. Only the first value of data is returned, so data {"repos": [...]} yields the
        // list itself.
        Map<String, Object> data = responseBody.getData();
        if (data != null && data.values().iterator().hasNext()) {
            //noinspection unchecked
            return (R) data.values().iterator().next();
        }

        return null;
    }

    /**
     * Returns rather than throws, so callers write throw fatalException(...). The explorer link
     * uses the tenant host with quoted, escaped, Base64-encoded query and variables, while the
     * curl hint targets getUrl, including query parameters and the real authorization value.
     */
    public CommandException fatalException(String message) {
        String url = getUrl();
        return new CommandException(message,
                "Run in the API Explorer:\n" +
                        ModerneColors.Grey.highlight(HttpUtils.urlWithPath(tenant.getHost(), "/graphql") + "?query=" + new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                                "&variables=" + new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                                "&url=" + url),
                "Reproduce the GraphQL request with curl:\n" + ModerneColors.Grey.highlight(String.format("curl -H 'Authorization: %s' -H 'Content-Type: application/json' -X POST -d '%s' %s",
                        tenant.getAuthorizationHeaderValue(),
                        graphqlPostBody(query, variables),
                        url))
        );
    }

    /**
     * Like response(), this uses the tenant's API host, but query values
     * are appended without encoding. For example, {a=1, b=2} gives "/graphql?a=1&b=2".
     */
    private String getUrl() {
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }

        return HttpUtils.urlWithPath(tenant.getApiHost(), path);
    }

    /**
     * With includeAuth false the token is swapped for a placeholder; the Authorization header is
     * left out entirely when the tenant has none.
     */
    public String toCurlString(boolean includeAuth) {
        return String.format("curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getAuthorizationHeaderValue() == null ? "" : " -H 'Authorization: " +
                        (includeAuth ? tenant.getAuthorizationHeaderValue() : "Bearer <INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables),
                getUrl());
    }

    /**
     * Each newline plus its following whitespace collapses to one space and double quotes are
     * escaped so the query fits a JSON string; "{\n  a\n}" becomes {  "query": "{ a }"}. Variables
     * go in unchanged, so they must already be JSON, and empty variables drop the key.
     */
    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String.format("{  \"query\": \"%s\"" +
                (variables.isEmpty() ? "" : ", \"variables\": %s") +
                "}", encodedQuery, variables);
    }

    /**
     * Null when response() finds no data; otherwise Jackson converts the map or list into type.
     */
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            //noinspection DataFlowIssue
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }

    /**
     * Returns null when there is no data, and throws if the response is not a collection. Each
     * element is converted like {@link #responseAs}.
     */
    public <T> List<T> responseAsList(Class<T> type) {
        Object response = response();
        if (response == null) {
            //noinspection DataFlowIssue
            return null;
        }
        // Each element is converted on its own, so one element failing conversion fails the whole
        // call.
        List<T> results = new ArrayList<>();
        if (response instanceof Collection) {
            for (Object o : (Collection<?>) response) {
                results.add(OBJECT_MAPPER.convertValue(o, type));
            }
            return results;
        }
        throw new CommandException("Response is not a collection, but is a " + response.getClass().getSimpleName());
    }
}

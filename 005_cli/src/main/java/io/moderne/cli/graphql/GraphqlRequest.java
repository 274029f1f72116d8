/*
 * Sends one GraphQL query as a JSON POST to a tenant's API host and turns the reply into Java
 * values or a CommandException. The constructor fixes the query, variables, tenant and optional
 * auth email and builds the HTTP sender. setEndpoint may then change the path and query parameters
 * before any response method is called. Every response accessor goes through retrieveData, which
 * sends a new request on each call, so calling two accessors sends the request twice.
 * fatalException and toCurlString rebuild the same URL and body to help users reproduce a failure.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.HttpUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.dorlerio.ipc.http.HttpSender;

public class GraphqlRequest {
    /**
     * Accepts properties in any letter case, ignores unknown fields and binds constructors by
     * parameter name, so response types need not match the server schema exactly.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(new JavaTimeModule(), new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Language("graphql")
    private final String query;
    /**
     * Raw JSON text for the variables object; an empty string leaves the variables field out of
     * the body.
     */
    private final String variables;
    private final Tenant tenant;

    private final @Nullable String authEmail;

    private final HttpSender httpSender;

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
        this.httpSender = HttpUtils.tenantHttpSender(tenant);
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        List<Map<String, U>> responseValues = responseValues();
        // No data gives an empty list here, unlike the no-argument form, which returns null.
        if (responseValues == null) {
            return Collections.emptyList();
        }
        return responseValues.stream()
                .map(map)
                .collect(Collectors.toList());
    }

    @SuppressWarnings({"unchecked"})
    public <R> @Nullable List<Map<String, R>> responseValues() {
        return firstResponse();
    }

    public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
        // Adds a missing leading slash, so "graphql" becomes "/graphql"; the query parameters
        // replace earlier ones rather than merging with them, and this is returned for chaining.
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <R> @Nullable R firstResponse() {
        Map<String, Object> responseData = retrieveData();
        if (responseData == null) {
            return null;
        }

        // retrieveData returns null when data is empty, so next() always finds an entry; the first
        // entry in the data map's iteration order is returned, which for a single top-level field
        // is that field's value.
        return (R) responseData.values().iterator().next();
    }

    @SuppressWarnings("unchecked")
    public <R> @Nullable List<R> batchResponse() {
        Map<String, Object> responseData = retrieveData();
        if (responseData == null) {
            return null;
        }
        // Returns every top-level field value, for queries that select several fields at once.
        return new ArrayList<>((Collection<R>) (Collection<?>) responseData.values());
    }

    private @Nullable Map<String, Object> retrieveData() {
        String url = assembleUrl(tenant.getApiHost(), endpoint, queryParams);
        String requestBody = graphqlPostBody(query, variables);

        HttpSender.Request.Builder request = httpSender.post(url)
                .acceptJson()
                .withJsonContent(requestBody);

        if(authEmail != null) {
            request.withHeader("x-moderne-authemail", authEmail);
        }

        HttpSender.Response response = httpSender.send(request.build());
        byte[] responseBodyAsBytes = response.getBodyAsBytes();

        // A code of -1 is handled before any parsing, and the body bytes are shown as the error
        // text.
        if (response.getCode() == -1) {
            throw new CommandException(String.format("Error calling %s: %s", url,
                    new String(responseBodyAsBytes, StandardCharsets.UTF_8)));
        }

        // Built once up front, so both the parsed-error path and the parse-failure path throw the
        // same message.
        CommandException invalidModerneApiToken = CommandException.builder("Invalid Moderne API token")
                .suggest(Ansi.ansi().render("Check your API token with @|bold " + CommandName.get() + " config moderne|@"))
                .suggest(Ansi.ansi().render("Login with @|bold " + CommandName.get() + " config moderne login|@"))
                .showStack(false)
                .build();

        try {
            GraphqlResponse<Map<String, Object>> responseBody = OBJECT_MAPPER
                    .readValue(responseBodyAsBytes, new TypeReference<GraphqlResponse<Map<String, Object>>>() {
                    });
            // Each GraphQL error message becomes a " - message" line; two errors give two lines
            // joined by a newline, and no errors give an empty string.
            String graphQLerrors = Optional.ofNullable(responseBody).map(GraphqlResponse::getErrors)
                    .orElse(Collections.emptyList())
                    .stream().map(GraphqlResponse.Error::getMessage).map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));

            // Token problems are checked before other errors, so an HTTP 401, or error text
            // containing "Invalid token", yields the login suggestions rather than the generic
            // report.
            if (response.getCode() == 401 || graphQLerrors.contains("Invalid token")) {
                throw invalidModerneApiToken;
            }

            if (!graphQLerrors.isEmpty()) {
                throw fatalException(String.format("Received GraphQL errors while calling %s.\n%s", url, graphQLerrors));
            }
            if (responseBody == null) {
                return null;
            }

            Map<String, Object> data = responseBody.getData();
            // Null or empty data returns null, which the accessors pass on as an absent response.
            if (data == null || !data.values().iterator().hasNext()) {
                return null;
            }

            return data;
        } catch (CommandException e) {
            throw e;
        } catch (Exception e) {
            // Even when the body fails to parse, a 401 still maps to the token error; otherwise
            // the status code and the parser message are reported.
            if (response.getCode() == 401) {
                throw invalidModerneApiToken;
            }
            throw fatalException(String.format("Received an HTTP %d response while calling %s - %s",
                    response.getCode(), url, e.getMessage()));
        }
    }

    public CommandException fatalException(String message) {
        String url = assembleUrl(tenant.getApiHost(), endpoint, queryParams);
        // Besides the message, offers an API Explorer link on the tenant's main host, with the
        // query and the variables each quoted, escaped and Base64-encoded, and a curl command with
        // a placeholder token.
        return new CommandException(
                message,
                "Run in the API Explorer:\n" + ModerneColors.Grey.highlight(
                        HttpUtils.urlWithPath(tenant.getHost(), "/graphql") +
                                "?query=" + new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                                "&variables=" + new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                                "&url=" + url
                ),
                "Reproduce the GraphQL request with curl:\n" + ModerneColors.Grey.highlight(
                        String.format("curl %s -H 'Content-Type: application/json' -X POST -d '%s' %s",
                                tenant.getAuthorization() == null ? "" : String.format("-H 'Authorization: %s'", "Bearer <INSERT_TOKEN>"),
                                graphqlPostBody(query, variables),
                                url
                        )
                )
        );
    }

    private String assembleUrl(URI baseUrl, String path, Map<String, Object> queryParams) {
        if (!queryParams.isEmpty()) {
            // Parameters are joined as written, without URL encoding, in the map's iteration
            // order: {a=1, b=2} appends "?a=1&b=2" to the path.
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }
        return HttpUtils.urlWithPath(baseUrl, path);
    }

    public String toCurlString(boolean includeAuth) {
        // The real token is printed only when includeAuth is true, otherwise the placeholder
        // appears, and the header is omitted when the tenant has no authorization.
        return String.format(
                "curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
                tenant.getAuthorization() == null ? "" : " -H 'Authorization: " + (includeAuth ? tenant.getAuthorization() : "Bearer <INSERT_TOKEN>") + "'",
                authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
                graphqlPostBody(query, variables),
                assembleUrl(tenant.getApiHost(), endpoint, queryParams)
        );
    }

    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        // Escaping the double quotes lets the query sit inside a JSON string; a query made of
        // "query {", a newline, "  x", a newline and "}" is sent as "query { x }".
        String encodedQuery = query
                // Replace multiple sequences of a new line followed by any amount of spaces with one space.
                .replaceAll("\\n\\s*", " ")
                .replace("\"", "\\\"");
        // The variables text is inserted as is, so it must already be a JSON object.
        return String.format("{" +
                "  \"query\": \"%s\"" +
                (variables.isEmpty() ? "" : ", \"variables\": %s") +
                "}", encodedQuery, variables);
    }

    public <T> @Nullable T responseAs(Class<T> type) {
        Object response = firstResponse();
        if (response == null) {
            return null;
        }
        // The first response value, made of nested maps and lists, is converted into the target
        // type with the shared mapper's lenient settings.
        return OBJECT_MAPPER.convertValue(response, type);
    }

    public <T> List<T> responseAsList(Class<T> type) {
        Object response = firstResponse();
        if (response == null) {
            // Absent data returns null rather than an empty list, while a response that is not a
            // collection throws.
            return null;
        }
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

/*
 * Sends one GraphQL query to a tenant's API and unwraps the result, or turns failures into a
 * CommandException with hints to reproduce the call. The constructor takes the query, the
 * variables JSON and the tenant. setEndpoint may be called before response() to change the path
 * and query string; otherwise "/graphql" is used with no parameters. response() posts the JSON
 * body built by graphqlPostBody and returns the value of the first field under "data". The
 * responseValues overloads cast that value to a list of maps.
 */
package io.moderne.cli.graphql;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.HttpUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.dorlerio.internal.lang.Nullable;

@RequiredArgsConstructor
public class GraphqlRequest {
    @Language("graphql")
    private final String query;
    /**
     * Raw JSON object text placed unquoted into the request body; an empty string leaves the
     * "variables" key out. It must not be null, since isEmpty and replace are called on it.
     */
    private final String variables;
    private String endpoint = "/graphql";
    /**
     * Starts empty so fatalException adds no "?" suffix until setEndpoint supplies parameters.
     */
    private Map<String, Object> queryParams = Collections.emptyMap();

    private final Tenant tenant;

    /**
     * If the response does not contain a list of objects then this
     * method blows up with an exception.
     */
    public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
        // Each list element is one result object's field map, converted by the given function; the
        // cast in response() is unchecked, so a non-list value fails with a ClassCastException
        // rather than a clear error.
        return this.<U>responseValues().stream().map(map).collect(Collectors.toList());
    }

    /**
     * If the response does not contain a list of objects then this
     * method blows up with an exception.
     */
    public <R> List<Map<String, R>> responseValues() {
        return this.response();
    }

    /**
     * A path without a leading slash gets one, so "api/x" becomes "/api/x". The parameter map
     * replaces the earlier one and feeds both the request and the paths shown by fatalException.
     * Returns this for chaining.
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
        // The SSL-skip setting is applied again before every request, following the tenant's flag.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        HttpResponse<GraphqlResponse<Map<String, Object>>> response = Unirest.post(tenant.getApiHost() + endpoint)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + tenant.getApiToken())
                .body(graphqlPostBody(query, variables))
                .asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
                });
        if (!response.isSuccess()) {
            // A 401 gets its own message pointing at the config command; any other unsuccessful
            // status is reported with the status and the full URL.
            if (response.getStatus() == 401) {
                throw new CommandException("Invalid API Token",
                        Ansi.ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
            }
            throw fatalException(String.format("Received a HTTP %d response while calling %s%s.",
                    response.getStatus(), tenant.getApiHost(), endpoint));
        }
        @Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        if (responseBody == null) {
            return null;
        }

        // Any GraphQL error aborts the call even when data came back too; messages are joined one
        // per line, each prefixed with " - ".
        if (responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));
            throw fatalException(String.format("Received GraphQL errors on response while calling %s%s.\n%s", tenant.getApiHost(), endpoint, errors));
        }

        Map<String, Object> data = responseBody.getData();
        if (data == null) {
            return null;
        }

        //noinspection unchecked
        return (R) data.values().iterator().next();
    }

    /**
     * Returns rather than throws the exception. The API Explorer link carries the quoted, escaped,
     * Base64-encoded query and variables, and a curl command repeats the same POST. Query
     * parameters are appended as ?k=v&k2=v2 without URL encoding.
     */
    public CommandException fatalException(String message) {
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path += joiner.toString();
        }
        return new CommandException(message,
                "Run in the API Explorer:\n" + ModerneColors.Grey.highlight(tenant.getHost() + "/graphql?query=" +
                        new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                        "&variables=" +
                        new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                        "&url=" + tenant.getApiHost() + path),
                "Reproduce the GraphQL request with curl:\n" + ModerneColors.Grey.highlight(String.format("curl -H 'Authorization: Bearer %s' -H 'Content-Type: application/json' " +
                        "-X POST -d '%s' %s%s", tenant.getApiToken(), graphqlPostBody(query, variables), tenant.getApiHost(), path)));
    }

    /**
     * Newlines and the whitespace after them collapse to one space and double quotes are escaped
     * so the query fits in a JSON string, so "query {\n  a\n}" becomes "query { a }".
     */
    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String.format("{" +
                "  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") +
                "}", encodedQuery, variables);
    }
}

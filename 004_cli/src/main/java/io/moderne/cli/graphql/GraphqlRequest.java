/*
 * Sends a GraphQL query and its JSON variables as a POST to a tenant's API host, and turns the
 * reply's data map into typed results. Each accessor reaches the server through retrieveData,
 * which sends a new HTTP request, so calling two accessors sends two requests. Call setEndpoint
 * before any accessor to change the default /graphql path and empty query string. On failure,
 * retrieveData throws a CommandException whose suggestions hold an API Explorer link and a curl
 * command built from the same body and URL.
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
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

public class GraphqlRequest {
	/**
	 * Used by responseAs and responseAsList to convert already-parsed maps into types: property
	 * names match regardless of case, unknown properties are ignored, and constructors bind by
	 * parameter name.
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

	/**
	 * When non-null, this is sent as the x-moderne-authemail header and also appears in
	 * toCurlString output.
	 */
	private final @Nullable String authEmail;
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
	 * Treats the first data value as a list of maps and passes each element through the function;
	 * when there is no data, the result is an empty list rather than null.
	 */
	public <U, R> List<R> responseValues(Function<Map<String, U>, R> map) {
		List<Map<String, U>> responseValues = responseValues();
		if (responseValues == null) {
			return Collections.emptyList();
		}
		return responseValues.stream().map(map).collect(Collectors.toList());
	}

	public <R> @Nullable List<Map<String, R>> responseValues() {
		return firstResponse();
	}

	/**
	 * Adds a leading slash when it is missing, so "projects" becomes "/projects". The params go
	 * into the query string of every later request and into getCurlUrl.
	 */
	public GraphqlRequest setEndpoint(String endpoint, Map<String, Object> queryParams) {
		if (!endpoint.startsWith("/")) {
			endpoint = "/" + endpoint;
		}
		this.endpoint = endpoint;
		this.queryParams = queryParams;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <R> @Nullable R firstResponse() {
		Map<String, Object> data = retrieveData();
		if (data == null) {
			return null;
		}
		return (R) data.values().iterator().next();
	}

	@SuppressWarnings("unchecked")
	public <R> @Nullable List<R> batchResponse() {
		Map<String, Object> data = retrieveData();
		if (data == null) {
			return null;
		}
		return (List<R>) data.values().stream()
				.collect(Collectors.toList());
	}

	/**
	 * Returns null for a successful response with no body, for null data, or for data with no
	 * entries; otherwise it returns the data map.
	 */
	private Map<String, Object> retrieveData() {
		HttpUtils.maybeSkipSsl(tenant.isSkipSsl());

		String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
		RequestBodyEntity request = Unirest.post(url)
				.queryString(queryParams)
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.body(graphqlPostBody(query, variables));
		// The Authorization header is added only when the tenant has one; otherwise the request is
		// sent without it.
		if (tenant.getAuthorization() != null) {
			request.header("Authorization", tenant.getAuthorization());
		}
		if (authEmail != null) {
			request = request.header("x-moderne-authemail", authEmail);
		}
		HttpResponse<GraphqlResponse<Map<String, Object>>> response = request.asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
		});

		@Nullable GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
		// Flattens the GraphQL error messages into lines such as " - message" joined by newlines;
		// an empty string means there were no errors.
		String errors = Optional.ofNullable(responseBody)
				.map(GraphqlResponse::getErrors)
				.orElse(Collections.emptyList())
				.stream()
				.map(GraphqlResponse.Error::getMessage)
				.map(msg -> String.format(" - %s", msg))
				.collect(Collectors.joining("\n"));

		// A 401 status, or any error text containing "Invalid token", is checked first, so token
		// problems get the config hint instead of the generic failure.
		if (response.getStatus() == 401 || errors.contains("Invalid token")) {
			throw CommandException
					.builder("Invalid Moderne API token")
					.suggest(Ansi.ansi().render("Check your API token with @|bold mod config moderne|@"))
					.build();
		}
		if (responseBody == null && response.isSuccess()) {
			return null;
		}
		// GraphQL errors take precedence over the HTTP status, so a failing status that also
		// carries error messages reports the messages.
		if (!errors.isEmpty()) {
			throw fatalException(String.format("Received GraphQL errors while calling %s.\n%s", url, errors));
		}
		// Unirest counts 2xx statuses as success; for any other status, the raw body is appended
		// when it could not be parsed.
		if (!response.isSuccess()) {
			throw fatalException(String.format("Received an HTTP %d response while calling %s.%s", response.getStatus(), url,
					response.getParsingError()
							.map(err -> "\n" + err.getOriginalBody())
							.orElse("")));
		}
		// Reaching this line means the status was successful, so the earlier null check guarantees
		// responseBody is non-null.
		Map<String, Object> data = responseBody.getData();
		if (data == null) {
			return null;
		} else if (!data.values().iterator().hasNext()) {
			return null;
		}
		return data;
	}

	/**
	 * The first suggestion links to the tenant's web host /graphql, passing the query and
	 * variables as URL parameters: each is wrapped in quotes, its quotes are escaped, and it is
	 * Base64-encoded, alongside the full API URL. The second suggestion is a curl command carrying
	 * the Authorization header when one is set.
	 */
	public CommandException fatalException(String message) {
		String url = getCurlUrl();
		return new CommandException(
				message,
				"Run in the API Explorer:\n" +
						ModerneColors.Grey.highlight(
								HttpUtils.urlWithPath(tenant.getHost(), "/graphql") + "?query=" +
										new String(Base64.getEncoder().encode(
												("\"" + this.query
														.replace("\"", "\\\"")
														.replace("\n", "\\n")
														+ "\"").getBytes())) +
										"&variables=" +
										new String(Base64.getEncoder().encode(("\"" + this.variables
												.replace("\"", "\\\"") + "\"").getBytes())) +
										"&url=" + url),
				"Reproduce the GraphQL request with curl:\n" +
						ModerneColors.Grey.highlight(String.format(
								"curl %s -H 'Content-Type: application/json' -X POST -d '%s' %s",
								tenant.getAuthorization() == null ? "" : String.format("-H 'Authorization: %s'", tenant.getAuthorization()),
								graphqlPostBody(query, variables),
								url
						))
		);
	}

	/**
	 * Appends the query params without encoding, in map iteration order; for example, endpoint /x
	 * with {a=1} gives apiHost/x?a=1.
	 */
	private String getCurlUrl() {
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
	 * When includeAuth is false, the token is replaced by a placeholder so the printed command
	 * does not contain it.
	 */
	public String toCurlString(boolean includeAuth) {
		return String.format("curl%s%s -H 'Content-Type: application/json' -X POST -d '%s' %s ",
				tenant.getAuthorization() == null ? "" : " -H 'Authorization: " + (includeAuth ? tenant.getAuthorization() : "Bearer <INSERT_TOKEN>") + "'",
				authEmail == null ? "" : " -H 'x-moderne-authemail:" + authEmail + "'",
				graphqlPostBody(query, variables),
				getCurlUrl()
		);
	}

	/**
	 * Turns each newline and the whitespace after it into one space and escapes double quotes so
	 * the query fits in a JSON string; for example, "query {\n  a }" becomes "query { a }".
	 * Variables are inserted as raw JSON, and the key is left out when the string is empty.
	 */
	private static String graphqlPostBody(@Language("graphql") String query, String variables) {
		String encodedQuery = query.replaceAll("\\n\\s*", " ")
				.replace("\"", "\\\"");
		return String.format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}",
				encodedQuery,
				variables
		);
	}

	/**
	 * Converts the first data value through OBJECT_MAPPER; returns null when there is no data.
	 */
	public <T> T responseAs(Class<T> type) {
		Object response = firstResponse();
		if (response == null) {
			return null;
		}
		return OBJECT_MAPPER.convertValue(response, type);
	}

	/**
	 * Converts each element when the first data value is a collection; any other value throws a
	 * CommandException naming its class, and no data gives null.
	 */
	public <T> List<T> responseAsList(Class<T> type) {
		Object response = firstResponse();
		if (response == null) {
			return null;
		}
		List<T> results = new ArrayList<>();
		if (response instanceof Collection) {
			for (Object o : (Collection<?>) response) {
				results.add(OBJECT_MAPPER.convertValue(o, type));
			}
		} else {
			throw new CommandException("Response is not a collection, but is a " + response.getClass().getSimpleName());
		}
		return results;
	}
}

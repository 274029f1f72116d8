/*
 * Fetches an organization's DevCenter dashboard definition from the GraphQL API and converts it to
 * and from plain maps. retrieveForOrganization first runs two type-introspection queries to
 * confirm the schema offers Organization.dashboard and SecurityCard.measures. Only after both pass
 * does it send the dashboard query, binding the result through OrgWrapper. fromMap and asMap walk
 * the same two-part tree, upgradesAndMigrations and security, and hand each item to the nested
 * classes and to the measure recipe types' own fromMap and asMap.
 */
package io.moderne.cli.commands.devcenter;

import io.moderne.cli.UserUtils;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.graphql.IntrospectionResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DevCenterConfiguration {
    /**
     * Defaults to an empty list, so a map or response without this key still yields a usable,
     * non-null list.
     */
    private List<UpgradesAndMigrations> upgradesAndMigrations = new ArrayList<>();
    /**
     * Defaults to an empty Security; fromMap keeps it when the map has no security key, and asMap
     * then writes it with a null name and empty measures.
     */
    private Security security = new Security();

    /**
     * The selected field names line up with this class's fields (upgradesAndMigrations, security)
     * and the nested title, name and measures fields, so renaming on either side breaks the match.
     */
    @Language("graphql")
    private static final String ORGANIZATION_DEVCENTER_QUERY = "query organization($organization: ID!) {\n" +
                                                               "    organization(id: $organization) {\n" +
                                                               "      dashboard {\n" +
                                                               "        upgradesAndMigrations{\n" +
                                                               "          title\n" +
                                                               "          measures{\n" +
                                                               "            name\n" +
                                                               "            recipe{\n" +
                                                               "              id\n" +
                                                               "              options{\n" +
                                                               "                name\n" +
                                                               "                value\n" +
                                                               "              }\n" +
                                                               "            }\n" +
                                                               "          }\n" +
                                                               "        }\n" +
                                                               "        security{\n" +
                                                               "          name\n" +
                                                               "          measures{\n" +
                                                               "            name\n" +
                                                               "            recipe{\n" +
                                                               "              id\n" +
                                                               "              options{\n" +
                                                               "                name\n" +
                                                               "                value\n" +
                                                               "              }\n" +
                                                               "            }\n" +
                                                               "          }\n" +
                                                               "        }\n" +
                                                               "      }\n" +
                                                               "    }\n" +
                                                               "}\n";

    /**
     * Returns the organization's dashboard configuration, or throws IllegalStateException when the
     * schema lacks either feature; the organization id travels as a GraphQL variable, not inside
     * the query text.
     */
    @SuppressWarnings("NullAway")
    public static @Nullable DevCenterConfiguration retrieveForOrganization(String organization, Tenant tenant) {
        // The git email, possibly null, is passed to every request made by this method.
        String email = UserUtils.findGitEmail();
        // Short-circuits: the security check is only sent when the dashboard check passes, so a
        // schema without a dashboard costs a single request before the exception.
        if (determineDashboardExists(tenant, email) &&
            determineSecurityMeasuresExists(tenant, email)) {
            // escape the id so it stays a single JSON string value
            String escapedOrganization = String.valueOf(organization).replace("\\", "\\\\").replace("\"", "\\\"");
            // Example: an id of a"b is escaped to a\"b, giving {"organization": "a\"b"}.
            String variables = String.format("{\"organization\": \"%s\"}", escapedOrganization);
            // OrgWrapper mirrors the organization object, so getDashboard yields the dashboard
            // subtree as a DevCenterConfiguration.
            DevCenterConfiguration response = new GraphqlRequest(ORGANIZATION_DEVCENTER_QUERY, variables, tenant, email).responseAs(OrgWrapper.class).getDashboard();
            return response;
        } else {
            throw new IllegalStateException("DevCenter is not supported.");
        }
    }

    /**
     * Asks the schema for one named type and only the names of its fields; each caller decides
     * which field name it needs.
     */
    @Language("graphql")
    private static final String INTROSPECTION_QUERY = "query TypeIntrospection($name: String!) {\n" +
                                                      "  __type(name: $name) {\n" +
                                                      "    name\n" +
                                                      "    fields {\n" +
                                                      "      name\n" +
                                                      "    }\n" +
                                                      "  }\n" +
                                                      "}";

    /**
     * True only when the Organization type exposes a dashboard field; a null response or a null
     * field list counts as absent.
     */
    private static boolean determineDashboardExists(Tenant tenant, @Nullable String email) {
        String variables = "{\"name\": \"Organization\"}";

        IntrospectionResponse introspectionResponse = new GraphqlRequest(INTROSPECTION_QUERY, variables, tenant, email)
                .responseAs(IntrospectionResponse.class);
        if (introspectionResponse != null &&
            introspectionResponse.getFields() != null &&
            introspectionResponse.getFields().stream().anyMatch(f -> "dashboard".equals(f.getName()))) {
            return true;
        }

        return false;
    }

    /**
     * Same check against the SecurityCard type, looking for a measures field.
     */
    private static boolean determineSecurityMeasuresExists(Tenant tenant, @Nullable String email) {
        String variables = "{\"name\": \"SecurityCard\"}";

        IntrospectionResponse introspectionResponse = new GraphqlRequest(INTROSPECTION_QUERY, variables, tenant, email)
                .responseAs(IntrospectionResponse.class);
        if (introspectionResponse != null &&
            introspectionResponse.getFields() != null &&
            introspectionResponse.getFields().stream().anyMatch(f -> "measures".equals(f.getName()))) {
            return true;
        }

        return false;
    }

    /**
     * Inverse of asMap: null input gives null, and a missing or null key leaves that field's
     * default, so a map written by asMap without an upgradesAndMigrations key reads back as an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    public static @Nullable DevCenterConfiguration fromMap(@Nullable Map<String, Object> devCenter) {
        if (devCenter == null) {
            return null;
        }
        DevCenterConfiguration devCenterConfiguration = new DevCenterConfiguration();

        if (devCenter.get("upgradesAndMigrations") != null) {
            // The value must be a list whose elements are maps, or reading it fails with
            // ClassCastException.
            devCenterConfiguration.upgradesAndMigrations = ((List<Map<String, Object>>) devCenter.get("upgradesAndMigrations")).stream()
                    .map(UpgradesAndMigrations::fromMap)
                    .collect(Collectors.toList());
        }

        if (devCenter.get("security") != null) {
            devCenterConfiguration.security = Security.fromMap((Map<String, Object>) devCenter.get("security"));
        }

        return devCenterConfiguration;
    }

    /**
     * Builds insertion-ordered nested maps and lists, upgradesAndMigrations before security.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> mapView = new LinkedHashMap<>();
        // A null or empty list is left out entirely; fromMap restores it as an empty list.
        if (upgradesAndMigrations != null && !upgradesAndMigrations.isEmpty()) {
            mapView.put("upgradesAndMigrations", upgradesAndMigrations.stream().map(
                    UpgradesAndMigrations::asMap).collect(Collectors.toList()));
        }
        // Security is written whenever it is non-null, so the default empty Security also appears
        // in the output.
        if (security != null) {
            mapView.put("security", security.asMap());
        }
        return mapView;
    }

    /**
     * Matches the organization level of the query, holding the dashboard object so it lands
     * directly on a DevCenterConfiguration.
     */
    @Value
    private static class OrgWrapper {
        DevCenterConfiguration dashboard;
    }

    /**
     * One upgrades-and-migrations card: a title and its ordered measure recipes, converted to and
     * from maps.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UpgradesAndMigrations {
        private String title;

        private List<DevCenterRecipe.DevCenterMeasureRecipe> measures = new ArrayList<>();

        public Map<String, Object> asMap() {
            Map<String, Object> mapView = new LinkedHashMap<>();
            mapView.put("title", title);

            // Measures are written even when empty, so fromMap always finds the key it streams.
            mapView.put("measures", measures.stream().map(DevCenterRecipe.DevCenterMeasureRecipe::asMap).collect(Collectors.toList()));

            return mapView;
        }

        @SuppressWarnings("unchecked")
        public static UpgradesAndMigrations fromMap(Map<String, Object> vals) {
            return new UpgradesAndMigrations(
                    (String) vals.get("title"),
                    ((List<Map<String, Object>>) vals.get("measures")).stream().map(
                            DevCenterRecipe.DevCenterMeasureRecipe::fromMap).collect(Collectors.toList())
            );
        }
    }

    /**
     * The security card: a name and its measure recipes, mapped the same way as
     * UpgradesAndMigrations.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Security {
        private String name;
        private List<DevCenterRecipe.DevCenterSecurityRecipe> measures = new ArrayList<>();

        /**
         * Like UpgradesAndMigrations.fromMap, the measures key must hold a list of maps, or
         * streaming it throws.
         */
        @SuppressWarnings("unchecked")
        public static Security fromMap(Map<String, Object> vals) {
            Security secRecipe = new Security();
            secRecipe.setName((String) vals.get("name"));
            secRecipe.setMeasures(
                    ((List<Map<String, Object>>) vals.get("measures")).stream().map(
                            DevCenterRecipe.DevCenterSecurityRecipe::fromMap).collect(Collectors.toList())
            );
            return secRecipe;
        }

        public Map<String, Object> asMap() {
            Map<String, Object> mapView = new LinkedHashMap<>();
            mapView.put("name", name);
            // Writes name even when it is null, and measures in their list order.
            mapView.put("measures", measures.stream().map(DevCenterRecipe.DevCenterSecurityRecipe::asMap).collect(Collectors.toList()));

            return mapView;
        }
    }
}

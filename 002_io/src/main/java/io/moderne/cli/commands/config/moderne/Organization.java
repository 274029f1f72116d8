/*
 * Builds a tree of organizations for the current tenant from a GraphQL service, and turns any node
 * into a nested map. fetchOrganizations first sends an introspection query to learn whether the
 * server offers the paged organizationsPages field, then either walks pages of edges or reads the
 * whole list in one request. Both paths link nodes to parents through an id-keyed map whose null
 * key holds a nameless root. Children of parents that never appeared as nodes are then lifted to
 * that root, and the root's children are returned.
 */
package io.moderne.cli.commands.config.moderne;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.moderne.cli.UserUtils;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.graphql.OrganizationConnection;
import io.moderne.cli.graphql.OrganizationEdge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.intellij.lang.annotations.Language;

@ToString
@RequiredArgsConstructor
@EqualsAndHashCode
public class Organization {
    /**
     * Key used to link nodes to parents in fetchOrganizations; it is null for the root sentinel
     * and is left out of toMap.
     */
    private final String id;

    @Getter
    private final String name;

    /**
     * Jackson omits this list when it is empty; fetchOrganizations appends to it after
     * construction, so the list passed in must be mutable.
     */
    @Getter
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<Organization> children;

    /**
     * Left mutable because fetchOrganizations sets it after the object may already exist as a
     * placeholder parent.
     */
    int repositoryCount;

    /**
     * Recurses through children, so the map nests to the full depth of the tree with keys kept in
     * the order name, children, repositoryCount.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", name);
        List<Object> children = new ArrayList<>();
        for (Organization child : this.children) {
            children.add(child.toMap());
        }
        out.put("children", children);
        out.put("repositoryCount", repositoryCount);
        return out;
    }

    /**
     * Used when the server lacks organizationsPages; the response is iterated as an array of
     * organization objects.
     */
    @Language("graphql")
    private static String ALL_ORGANIZATIONS_QUERY = "query allOrganizations {\n" +
            "  organizations {\n" +
            "    id\n" +
            "    name\n" +
            "    parent {\n" +
            "      id\n" +
            "      name\n" +
            "    }\n" +
            "    statistics {\n" +
            "      repositories\n" +
            "    }\n" +
            "  }\n" +
            "}";

    /**
     * Takes a page size and a cursor; pageInfo drives the paging loop, and each edge node carries
     * the same fields as the unpaged query.
     */
    @Language("graphql")
    private static String ORGANIZATIONS_PAGES_QUERY = "query organizationsPages($first:Int, $after:String) {\n" +
            "    organizationsPages(first:$first, after:$after) {\n" +
            "        pageInfo{\n" +
            "            hasNextPage\n" +
            "            endCursor\n" +
            "        }\n" +
            "        edges{\n" +
            "            node{\n" +
            "                id\n" +
            "                name\n" +
            "                parent{\n" +
            "                    id,\n" +
            "                    name\n" +
            "                }\n" +
            "               statistics{\n" +
            "                    repositories,\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "}";

    /**
     * A top-level result is any organization with no parent, or one whose parent was never
     * returned as a node itself.
     */
    public static List<Organization> fetchOrganizations() {
        Tenant tenant = BuildPartitionConfig.current().tenant().get();

        GraphqlRequest introspect = new GraphqlRequest(
                "query QueryIntrospection {\n" +
                        "    __schema {\n" +
                        "        queryType {\n" +
                        "            fields {\n" +
                        "                name\n" +
                        "            }\n" +
                        "        }\n" +
                        "    }\n" +
                        "}\n",
                "", tenant, UserUtils.findGitEmail());

        JsonNode fields = introspect.responseAs(JsonNode.class);
        boolean useOrganizationsPages = false;
        // Stops at the first matching field name, so the paged query is chosen only when the
        // server lists organizationsPages.
        for (JsonNode field : (ArrayNode) fields.get("queryType").get("fields")) {
            if (field.get("name").asText().equals("organizationsPages")) {
                useOrganizationsPages = true;
                break;
            }
        }

        if (useOrganizationsPages) {
            // Paginate through all organizations
            int after = 1000;
            String endCursor = "";
            boolean hasNextPage = true;
            // Holds each id that came back as a node; ids seen only as a parent are missing here
            // and get handled after the loop.
            Map<String, String> traversedOrgs = new HashMap<>();
            Map<String, Organization> idToOrg = new HashMap<>();
            // Stored under the null key, which HashMap permits, so parentless nodes attach to it
            // through the same computeIfAbsent call as any other parent.
            Organization root = new Organization(null, null, new ArrayList<>());
            idToOrg.put(null, root);

            while (hasNextPage) {
                String variables = "{\"first\":" + after + ",\"after\":\"" + endCursor + "\"}";
                GraphqlRequest request = new GraphqlRequest(ORGANIZATIONS_PAGES_QUERY, variables, tenant, UserUtils.findGitEmail());
                OrganizationConnection connection = request.responseAs(OrganizationConnection.class);
                // A null response stops paging and keeps whatever tree was built from earlier
                // pages.
                if (connection == null) {
                    break;
                }
                endCursor = connection.getPageInfo().getEndCursor();
                // A null endCursor ends the loop even when the server reports another page.
                hasNextPage = connection.getPageInfo().getHasNextPage() && endCursor != null;
                for (OrganizationEdge edge : connection.getEdges()) {
                    io.moderne.cli.graphql.Organization node = edge.getNode();
                    traversedOrgs.put(node.getId(), node.getId());
                    String parentId = null;
                    String parentName;
                    if (node.getParent() != null) {
                        parentId = node.getParent().getId();
                        parentName = node.getParent().getName();
                    } else {
                        parentName = null;
                    }
                    int repositories = node.getStatistics().getRepositories();
                    // If this id was created earlier as another node's parent, the same object is
                    // reused, keeping the children it collected and only gaining its repository
                    // count.
                    Organization nodeOrg = idToOrg.computeIfAbsent(node.getId(), id -> new Organization(id, node.getName(), new ArrayList<>()));
                    nodeOrg.repositoryCount = repositories;
                    Organization parentOrg = idToOrg.computeIfAbsent(parentId, id -> new Organization(id, parentName, new ArrayList<>()));
                    parentOrg.getChildren().add(nodeOrg);
                }
            }

            // put the children of parents that were not returned themselves into the root
            for (Organization org : idToOrg.values()) {
                // Example: node A has parent B, and B is never returned. B stays a placeholder
                // outside the tree, so A is appended to the root beside parentless nodes.
                if (org.id != null && traversedOrgs.get(org.id) == null) {
                    idToOrg.get(null).getChildren().addAll(org.getChildren());
                }
            }

            return root.getChildren();
        } else {
            // Retrieve all organizations at once
            GraphqlRequest request = new GraphqlRequest(ALL_ORGANIZATIONS_QUERY, "", tenant, UserUtils.findGitEmail());
            JsonNode response = request.responseAs(JsonNode.class);
            Map<String, Organization> idToOrg = new HashMap<>();
            Map<String, String> traversedOrgs = new HashMap<>();
            Organization root = new Organization(null, null, new ArrayList<>());
            idToOrg.put(null, root);

            if (response != null) {
                // A null response here yields an empty list rather than a partial tree.
                for (JsonNode node : response) {
                    String name = node.get("name").asText();
                    String id = node.get("id").asText();
                    traversedOrgs.put(id, id);
                    String parentId = null;
                    String parentName;
                    // A missing parent field and a JSON null parent are both treated as no parent,
                    // attaching the node to the root.
                    if (node.get("parent") != null && !node.get("parent").isNull()) {
                        parentId = node.get("parent").get("id").asText();
                        parentName = node.get("parent").get("name").asText();
                    } else {
                        parentName = null;
                    }
                    int repositories = node.get("statistics").get("repositories").asInt();
                    Organization nodeOrg = idToOrg.computeIfAbsent(id, n -> new Organization(n, name, new ArrayList<>()));
                    nodeOrg.repositoryCount = repositories;
                    Organization parentOrg = idToOrg.computeIfAbsent(parentId, n -> new Organization(n, parentName, new ArrayList<>()));
                    parentOrg.getChildren().add(nodeOrg);
                }
            }

            // put the children of parents that were not returned themselves into the root
            for (Organization org : idToOrg.values()) {
                if (org.id != null && traversedOrgs.get(org.id) == null) {
                    idToOrg.get(null).getChildren().addAll(org.getChildren());
                }
            }

            return root.getChildren();
        }
    }
}

// Stand-in for the Moderne tenant server (GraphQL API, LST downloads, build metrics, recipe listing, organizations):
// a small HTTP server on 127.0.0.1 that answers the requests the CLI sends, from a JSON data file read at start.
//
// Start: java -cp target/mod.jar io.moderne.stubs.TenantServer <port> <data.json>
// Configure the CLI: mod config moderne edit http://localhost:<port> --api http://127.0.0.1:<port> --token <token>
// (host and API host must differ for `mod build` to report build metrics).
//
// Routes:
//   POST /graphql, POST /worker/graphql  GraphQL; needs "Authorization: <token>" or "Bearer <token>" with a token of the
//                                        data file, else 401. The query is parsed (fields, aliases, arguments,
//                                        variables, inline fragments) and the answer holds just the fields asked for.
//                                        Root fields: accessTokens, latestBuild(repositoryInput), repository(repositoryInput),
//                                        organization(id){id name parent statistics dashboard repositoriesPages(first after filter)},
//                                        organizations, organizationsPages(first after), searchRecipes(query first),
//                                        reportModerneCliBuildResult(input) (mutation), __type(name), __schema.
//   GET /lsts/<path>/<changeset>/<file>  the LST file named in the data file (the URL the LST answers point at).
//   HEAD /                               the licence check: always 403, whatever the token.
//
// Data file (JSON):
// { "tokens": [ {"token": "t0k3n", "id": "1", "description": "local tests", "created": "2025-01-01T00:00:00Z"} ],
//   "organizations": [ {
//       "id": "acme", "name": "ACME", "parent": null,                 // parent: id of another organization
//       "devcenter": { "upgradesAndMigrations": [...], "security": {...} },   // optional, returned as `dashboard`
//       "repositories": [ {
//           "origin": "git.example.com", "path": "acme/app", "branch": "main",
//           "scmType": "GitHubRepository",                            // optional, the default
//           "dir": "/tmp/repos/acme/app",                             // local git repository; needed when a changeset is left out
//           "lsts": [ {"changeset": "<sha>", "ingested": "2025-01-01T00:00:00Z", "files": ["/tmp/lst/app-ast.jar"]} ]
//       } ] } ],
//   "recipeArtifacts": [ {"groupId": "org.example", "artifactId": "recipes", "version": "1.0.0",
//       "repositoryUrl": "http://127.0.0.1:8081/",                    // optional "datedSnapshotVersion" too
//       "recipes": [ {"id": "org.example.MyRecipe", "name": "My recipe", "description": "...",
//                     "options": [ {"name": "x", "displayName": "X"} ]} ] } ] }
// The last entry of "lsts" is the repository's latest build. An LST without "changeset" stands for the current tip of
// "branch" in "dir" (read with git); without "ingested" the file's modification time is used. Repositories without
// LSTs have a null changeset and are listed only when the request's filter has showMissing. The CLI clones from
// https://<origin>/<path>; point that at the local repositories with git's url.<base>.insteadOf.
package io.moderne.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class TenantServer {
    static final ObjectMapper JSON = new ObjectMapper();
    static final List<String> REPO_FIELDS = List.of("origin", "path", "branch", "changeset");
    static final List<String> SCM_TYPES = List.of("GitHubRepository", "GitLabRepository", "BitbucketRepository",
            "BitbucketCloudRepository", "AzureDevOpsRepository");
    static final Map<String, List<String>> OBJECT_TYPES = Map.of(
            "Mutation", List.of("reportModerneCliBuildResult"),
            "Organization", List.of("id", "name", "parent", "statistics", "dashboard", "repositoriesPages"),
            "SecurityCard", List.of("name", "measures"));
    static final Map<String, List<String>> INPUT_TYPES = Map.of(
            "RepositoryFilter", List.of("showMissing"),
            "RepositoryInput", List.of("origin", "path", "branch"));

    final Map<String, Object> data;
    final String base;

    TenantServer(Map<String, Object> data, String base) {
        this.data = data;
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        TenantServer tenant = new TenantServer(JSON.readValue(new File(args[1]), Map.class), "http://127.0.0.1:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", tenant::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Tenant server listening on " + tenant.base);
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            System.out.println(method + " " + path);
            if (method.equals("HEAD") && path.equals("/")) {
                ex.sendResponseHeaders(403, -1); // the licence check is always refused
            } else if (method.equals("POST") && (path.equals("/graphql") || path.equals("/worker/graphql"))) {
                graphql(ex);
            } else if (method.equals("GET") && path.startsWith("/lsts/")) {
                Path file = lstFile(path.substring("/lsts/".length()));
                if (file == null || !Files.isRegularFile(file)) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, ex.getResponseBody());
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void graphql(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer\\s+", "").trim();
        if (token == null || list(data, "tokens").stream().noneMatch(t -> token.equals(t.get("token")))) {
            send(ex, 401, Map.of("errors", List.of(Map.of("message", "Invalid access token"))));
            return;
        }
        Map<String, Object> body = JSON.readValue(ex.getRequestBody(), Map.class);
        Map<String, Object> vars = body.get("variables") instanceof Map ? (Map<String, Object>) body.get("variables") : Map.of();
        Map<String, Object> root = root(token);
        try {
            List<Field> selection = new Gql((String) body.get("query"), vars).operation();
            for (Field f : selection) {
                if (!root.containsKey(f.name)) {
                    throw new IllegalArgumentException("Field '" + f.name + "' is not served by this tenant");
                }
                System.out.println("  " + f.name + " " + f.args);
            }
            send(ex, 200, obj("data", project(root, selection)));
        } catch (RuntimeException e) {
            send(ex, 200, obj("data", null, "errors", List.of(Map.of("message", String.valueOf(e.getMessage())))));
        }
    }

    // The root fields; a Function value is called with the field's arguments when the field is asked for.
    Map<String, Object> root(String token) {
        return obj(
                "accessTokens", fn(a -> list(data, "tokens").stream().filter(t -> token.equals(t.get("token")))
                        .map(t -> obj("id", t.get("id"), "description", t.get("description"), "created", t.get("created"))).toList()),
                "latestBuild", fn(a -> build(findRepo((Map<String, Object>) a.get("repositoryInput")))),
                "repository", fn(a -> build(findRepo((Map<String, Object>) a.get("repositoryInput")))),
                "organization", fn(a -> orgNode(findOrg((String) a.get("id")))),
                "organizations", fn(a -> list(data, "organizations").stream().map(this::orgNode).toList()),
                "organizationsPages", fn(a -> page(list(data, "organizations").stream().map(this::orgNode).toList(), a)),
                "searchRecipes", fn(this::searchRecipes),
                "reportModerneCliBuildResult", fn(a -> reportBuild((Map<String, Object>) a.get("input"))),
                "__type", fn(a -> type((String) a.get("name"))),
                "__schema", fn(a -> obj("queryType", type("Query"), "types", types().stream().map(n -> obj("name", n)).toList())));
    }

    Map<String, Object> findOrg(String id) {
        return list(data, "organizations").stream().filter(o -> id != null && (id.equals(o.get("id")) || id.equals(o.get("name"))))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Organization " + id + " not found"));
    }

    Map<String, Object> orgNode(Map<String, Object> org) {
        Map<String, Object> parent = list(data, "organizations").stream()
                .filter(o -> org.get("parent") != null && org.get("parent").equals(o.get("id"))).findFirst().orElse(null);
        List<Map<String, Object>> repos = list(org, "repositories");
        return obj("__typename", "Organization", "id", org.get("id"), "name", org.getOrDefault("name", org.get("id")),
                "parent", parent == null ? null : obj("id", parent.get("id"), "name", parent.getOrDefault("name", parent.get("id"))),
                "statistics", obj("repositories", repos.size()),
                "dashboard", org.get("devcenter"),
                "repositoriesPages", fn(a -> {
                    boolean showMissing = a.get("filter") instanceof Map<?, ?> f && Boolean.TRUE.equals(f.get("showMissing"));
                    return page(repos.stream().filter(r -> showMissing || latestLst(r) != null).map(this::repoNode).toList(), a);
                }));
    }

    Map<String, Object> repoNode(Map<String, Object> repo) {
        return obj("__typename", repo.getOrDefault("scmType", "GitHubRepository"), "origin", repo.get("origin"),
                "path", repo.get("path"), "branch", repo.get("branch"),
                "changeset", fn(a -> latestLst(repo) == null ? null : changeset(repo, latestLst(repo))));
    }

    // A cursor-paged connection over the whole list: the cursor is the position in the list.
    static Map<String, Object> page(List<Map<String, Object>> nodes, Map<String, Object> args) {
        String after = (String) args.get("after");
        int from = after == null || after.isEmpty() ? 0 : Integer.parseInt(after) + 1;
        int to = Math.min(nodes.size(), from + (args.get("first") instanceof Number n ? n.intValue() : nodes.size()));
        List<Map<String, Object>> edges = new ArrayList<>();
        for (int i = from; i < to; i++) {
            edges.add(obj("node", nodes.get(i), "cursor", String.valueOf(i)));
        }
        return obj("count", nodes.size(), "edges", edges,
                "pageInfo", obj("endCursor", edges.isEmpty() ? null : String.valueOf(to - 1), "hasNextPage", to < nodes.size()));
    }

    Map<String, Object> findRepo(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        for (Map<String, Object> org : list(data, "organizations")) {
            for (Map<String, Object> repo : list(org, "repositories")) {
                Object branch = input.get("branch");
                if (origin(input.get("origin")).equals(origin(repo.get("origin"))) && String.valueOf(input.get("path")).equals(repo.get("path"))
                    && (branch == null || "".equals(branch) || "null".equals(branch) || branch.equals(repo.get("branch")))) {
                    return repo;
                }
            }
        }
        return null;
    }

    static String origin(Object origin) {
        return String.valueOf(origin).replaceFirst("^[a-zA-Z+]+://", "").replaceFirst("/+$", "");
    }

    static Map<String, Object> latestLst(Map<String, Object> repo) {
        List<Map<String, Object>> lsts = list(repo, "lsts");
        return lsts.isEmpty() ? null : lsts.getLast();
    }

    // The latest build of a repository, as latestBuild (url + location) and repository (repository.url + location) read it.
    Map<String, Object> build(Map<String, Object> repo) {
        Map<String, Object> lst = repo == null ? null : latestLst(repo);
        if (lst == null) {
            return null;
        }
        String changeset = changeset(repo, lst);
        List<Map<String, Object>> asts = new ArrayList<>();
        for (Object file : (List<Object>) lst.getOrDefault("files", List.of())) {
            asts.add(obj("url", base + "/lsts", "location", repo.get("path") + "/" + changeset + "/" + Paths.get((String) file).getFileName(),
                    "repository", obj("__typename", "MavenRepository", "url", base + "/lsts")));
        }
        Object ingested = lst.get("ingested");
        if (ingested == null) {
            List<Object> files = (List<Object>) lst.getOrDefault("files", List.of());
            ingested = files.isEmpty() ? Instant.EPOCH.toString() : Instant.ofEpochMilli(new File((String) files.getFirst()).lastModified()).toString();
        }
        return obj("changeset", changeset, "ingested", ingested, "asts", asts);
    }

    // Finds the LST file whose download location (as given out by build) is the requested one.
    Path lstFile(String location) {
        for (Map<String, Object> org : list(data, "organizations")) {
            for (Map<String, Object> repo : list(org, "repositories")) {
                for (Map<String, Object> lst : list(repo, "lsts")) {
                    for (Object file : (List<Object>) lst.getOrDefault("files", List.of())) {
                        Path p = Paths.get((String) file);
                        // the name checks come first so that git is only asked about a likely match
                        if (location.startsWith(repo.get("path") + "/") && location.endsWith("/" + p.getFileName())
                            && location.equals(repo.get("path") + "/" + changeset(repo, lst) + "/" + p.getFileName())) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    static String changeset(Map<String, Object> repo, Map<String, Object> lst) {
        if (lst.get("changeset") != null) {
            return (String) lst.get("changeset");
        }
        try {
            Process git = new ProcessBuilder("git", "-C", String.valueOf(repo.get("dir")), "rev-parse", "--verify", "--quiet",
                    repo.get("branch") + "^{commit}").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String sha = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            return git.waitFor() == 0 && !sha.isEmpty() ? sha : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    Map<String, Object> searchRecipes(Map<String, Object> args) {
        String query = String.valueOf(args.getOrDefault("query", "")).toLowerCase();
        int first = args.get("first") instanceof Number n ? n.intValue() : Integer.MAX_VALUE;
        List<Map<String, Object>> edges = new ArrayList<>();
        for (Map<String, Object> artifact : list(data, "recipeArtifacts")) {
            Map<String, Object> recipeArtifact = new LinkedHashMap<>(artifact);
            recipeArtifact.remove("recipes");
            for (Map<String, Object> recipe : list(artifact, "recipes")) {
                String text = (recipe.get("id") + " " + recipe.get("name") + " " + recipe.get("description")).toLowerCase();
                if (edges.size() < first && text.contains(query)) {
                    Map<String, Object> node = new LinkedHashMap<>(recipe);
                    node.putIfAbsent("options", List.of());
                    node.put("recipeArtifact", recipeArtifact);
                    edges.add(obj("node", node));
                }
            }
        }
        return obj("count", edges.size(), "edges", edges);
    }

    // Build metrics sent by `mod build`: logged; the answer says whether the repository is one of this tenant's.
    Object reportBuild(Map<String, Object> input) {
        Map<String, Object> repository = input == null ? null : (Map<String, Object>) input.get("repository");
        boolean known = findRepo(repository) != null;
        System.out.println("  build metrics" + (known ? "" : " (unknown repository)") + ": " + input);
        return known;
    }

    List<String> types() {
        List<String> names = new ArrayList<>(List.of("Query"));
        names.addAll(OBJECT_TYPES.keySet());
        names.addAll(INPUT_TYPES.keySet());
        names.addAll(SCM_TYPES);
        return names;
    }

    Map<String, Object> type(String name) {
        List<String> fields = "Query".equals(name) ? root("").keySet().stream().filter(k -> !k.startsWith("__") && !OBJECT_TYPES.get("Mutation").contains(k)).toList()
                : SCM_TYPES.contains(name) ? REPO_FIELDS : OBJECT_TYPES.get(name);
        List<String> inputFields = INPUT_TYPES.get(name);
        if (fields == null && inputFields == null) {
            return null;
        }
        return obj("name", name, "kind", fields != null ? "OBJECT" : "INPUT_OBJECT",
                "fields", fields == null ? null : fields.stream().map(f -> obj("name", f)).toList(),
                "inputFields", inputFields == null ? null : inputFields.stream().map(f -> obj("name", f)).toList());
    }

    // Keeps the fields the selection asks for (under their alias), calls Function values with the field's arguments,
    // and leaves out inline fragments on other types and keys the value does not have.
    static Object project(Object value, List<Field> selection) {
        if (value instanceof List<?> l) {
            return l.stream().map(e -> project(e, selection)).toList();
        }
        if (!(value instanceof Map<?, ?> m) || selection == null) {
            return value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field f : selection) {
            if ((f.on == null || f.on.equals(m.get("__typename"))) && m.containsKey(f.name)) {
                Object v = m.get(f.name);
                out.put(f.key, project(v instanceof Function ? ((Function<Map<String, Object>, Object>) v).apply(f.args) : v, f.sel));
            }
        }
        return out;
    }

    record Field(String key, String name, Map<String, Object> args, List<Field> sel, String on) {
    }

    // A small GraphQL reader: the first operation's selection set, with aliases, arguments (variables resolved) and
    // inline fragments.
    static final class Gql {
        static final Pattern TOKEN = Pattern.compile("\"(?:\\\\.|[^\"\\\\])*\"|\\.\\.\\.|[-\\w.+]+|[^\\s,]");
        final List<String> t = new ArrayList<>();
        final Map<String, Object> vars;
        int i;

        Gql(String query, Map<String, Object> vars) {
            Matcher m = TOKEN.matcher(query);
            while (m.find()) {
                t.add(m.group());
            }
            this.vars = vars;
        }

        List<Field> operation() {
            for (int depth = 0; !(peek().equals("{") && depth == 0); i++) {
                depth += peek().equals("(") ? 1 : peek().equals(")") ? -1 : 0;
            }
            return selection();
        }

        List<Field> selection() {
            expect("{");
            List<Field> fields = new ArrayList<>();
            while (!eat("}")) {
                if (eat("...")) {
                    expect("on");
                    String type = next();
                    selection().forEach(f -> fields.add(new Field(f.key, f.name, f.args, f.sel, type)));
                    continue;
                }
                String key = next(), name = eat(":") ? next() : key;
                Map<String, Object> args = eat("(") ? object(")") : Map.of();
                fields.add(new Field(key, name, args, peek().equals("{") ? selection() : null, null));
            }
            return fields;
        }

        Map<String, Object> object(String close) {
            Map<String, Object> out = new HashMap<>();
            while (!eat(close)) {
                String name = next();
                expect(":");
                out.put(name, value());
            }
            return out;
        }

        Object value() {
            String s = next();
            try {
                return switch (s) {
                    case "$" -> vars.get(next());
                    case "{" -> object("}");
                    case "[" -> {
                        List<Object> l = new ArrayList<>();
                        while (!eat("]")) {
                            l.add(value());
                        }
                        yield l;
                    }
                    default -> s.startsWith("\"") || s.matches("true|false|null|-?\\d.*") ? JSON.readValue(s, Object.class) : s;
                };
            } catch (IOException e) {
                throw new IllegalArgumentException("Bad value " + s);
            }
        }

        String peek() {
            if (i >= t.size()) {
                throw new IllegalArgumentException("Unexpected end of query");
            }
            return t.get(i);
        }

        String next() {
            String s = peek();
            i++;
            return s;
        }

        boolean eat(String s) {
            if (peek().equals(s)) {
                i++;
                return true;
            }
            return false;
        }

        void expect(String s) {
            if (!eat(s)) {
                throw new IllegalArgumentException("Expected '" + s + "' at '" + peek() + "'");
            }
        }
    }

    static Function<Map<String, Object>, Object> fn(Function<Map<String, Object>, Object> f) {
        return f;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        return m.get(key) instanceof List<?> l ? (List<Map<String, Object>>) l : List.of();
    }

    static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}

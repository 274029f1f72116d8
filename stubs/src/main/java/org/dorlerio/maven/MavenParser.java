// Stand-in for the outside refactoring engine's MavenParser: only the members this program calls.
package org.dorlerio.maven;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.dorlerio.ExecutionContext;
import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.maven.tree.Dependency;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Plugin;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.maven.tree.Version;
import org.dorlerio.xml.XmlParser;
import org.dorlerio.xml.tree.Xml;
import org.dorlerio.internal.lang.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses pom.xml files as XML documents and attaches a {@link MavenResolutionResult} describing
 * what each POM declares (coordinates, properties, dependencies, plugins with their configuration,
 * repositories). Parents and imported BOMs are not read. Unless dependency resolution is skipped,
 * each declared dependency (not its transitive ones) is looked up in the POM's repositories, the
 * active settings repositories and Maven Central: LATEST/RELEASE and -SNAPSHOT versions through
 * maven-metadata.xml, then the first repository that serves its POM file is the one it resolves to.
 */
public class MavenParser implements Parser {
    private static final String MAVEN_CENTRAL = "https://repo.maven.apache.org/maven2";
    private static final Pattern DEFINE = Pattern.compile("-D([^=\\s]+)=(\\S*)");

    private final Map<String, String> configProperties;
    private final boolean skipDependencyResolution;
    private final XmlParser xmlParser = new XmlParser();

    private MavenParser(Map<String, String> configProperties, boolean skipDependencyResolution) {
        this.configProperties = configProperties;
        this.skipDependencyResolution = skipDependencyResolution;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.getFileName() != null && "pom.xml".equals(path.getFileName().toString());
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return prefix.resolve("pom.xml");
    }

    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        MavenExecutionContextView mavenCtx = MavenExecutionContextView.view(ctx);
        return xmlParser.parseInputs(sources, relativeTo, ctx).map(sourceFile -> {
            if (!(sourceFile instanceof Xml.Document)) {
                return sourceFile;
            }
            Xml.Document document = (Xml.Document) sourceFile;
            try {
                ResolvedPom pom = readPom(document.getSourcePath(), document.printAll());
                Map<Scope, List<ResolvedDependency>> dependencies = skipDependencyResolution ?
                        Collections.emptyMap() : resolveDependencies(pom, mavenCtx);
                return document.withMarkers(document.getMarkers().add(new MavenResolutionResult(
                        Tree.randomId(), pom, dependencies, mavenCtx.getSettings())));
            } catch (Exception e) {
                ctx.getOnError().accept(e);
                return document;
            }
        });
    }

    // --- reading the POM ---

    private ResolvedPom readPom(@Nullable Path sourcePath, String text) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element project = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element parent = child(project, "parent");
        String groupId = text(project, "groupId") != null ? text(project, "groupId") : text(parent, "groupId");
        String version = text(project, "version") != null ? text(project, "version") : text(parent, "version");

        Map<String, String> properties = new LinkedHashMap<>();
        for (Element p : elements(child(project, "properties"))) {
            properties.put(name(p), p.getTextContent().trim());
        }
        properties.putAll(configProperties);
        if (parent != null) {
            putIfNotNull(properties, "project.parent.groupId", text(parent, "groupId"));
            putIfNotNull(properties, "project.parent.artifactId", text(parent, "artifactId"));
            putIfNotNull(properties, "project.parent.version", text(parent, "version"));
        }

        List<MavenRepository> repositories = new ArrayList<>();
        for (Element r : children(child(project, "repositories"), "repository")) {
            repositories.add(new MavenRepository(text(r, "id"), text(r, "url"),
                    text(child(r, "releases"), "enabled"), text(child(r, "snapshots"), "enabled"),
                    false, null, null, null, null));
        }

        List<Dependency> dependencies = new ArrayList<>();
        for (Element d : children(child(project, "dependencies"), "dependency")) {
            List<GroupArtifact> exclusions = new ArrayList<>();
            for (Element x : children(child(d, "exclusions"), "exclusion")) {
                exclusions.add(new GroupArtifact(text(x, "groupId"), text(x, "artifactId")));
            }
            dependencies.add(Dependency.builder()
                    .gav(new GroupArtifactVersion(text(d, "groupId"), text(d, "artifactId"), text(d, "version")))
                    .classifier(text(d, "classifier"))
                    .type(text(d, "type"))
                    .scope(text(d, "scope"))
                    .exclusions(exclusions)
                    .optional(text(d, "optional"))
                    .build());
        }

        Element build = child(project, "build");
        // Only coordinates, properties, repositories, dependencies and plugins are taken from the
        // POM. Unlike the engine's Maven parser, this stub does not read the POM's
        // dependencyManagement or profiles, so versions or dependencies that are declared only in
        // those sections are missing from the result.
        Pom pom = new Pom(sourcePath,
                new ResolvedGroupArtifactVersion(null, groupId, text(project, "artifactId"), version, null),
                properties, repositories, dependencies,
                plugins(child(build, "plugins")), plugins(child(child(build, "pluginManagement"), "plugins")));
        return new ResolvedPom(pom, properties);
    }

    private static void putIfNotNull(Map<String, String> map, String key, @Nullable String value) {
        if (value != null) {
            map.putIfAbsent(key, value);
        }
    }

    private static List<Plugin> plugins(@Nullable Element plugins) {
        List<Plugin> result = new ArrayList<>();
        for (Element p : children(plugins, "plugin")) {
            List<Plugin.Execution> executions = new ArrayList<>();
            for (Element e : children(child(p, "executions"), "execution")) {
                executions.add(new Plugin.Execution(text(e, "id"), json(child(e, "configuration"))));
            }
            String groupId = text(p, "groupId");
            result.add(new Plugin(groupId == null ? "org.apache.maven.plugins" : groupId, text(p, "artifactId"),
                    text(p, "version"), json(child(p, "configuration")), executions));
        }
        return result;
    }

    /**
     * An element as JSON: text-only elements become strings; others objects keyed by child name,
     * where a name that repeats becomes an array (so {@code <args><arg>a</arg><arg>b</arg></args>}
     * becomes {"arg": ["a", "b"]}).
     */
    private static @Nullable JsonNode json(@Nullable Element element) {
        if (element == null) {
            return null;
        }
        List<Element> children = elements(element);
        if (children.isEmpty()) {
            return JsonNodeFactory.instance.textNode(element.getTextContent().trim());
        }
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        for (Element child : children) {
            JsonNode value = json(child);
            JsonNode existing = node.get(name(child));
            if (existing == null) {
                node.set(name(child), value);
            } else if (existing instanceof ArrayNode) {
                ((ArrayNode) existing).add(value);
            } else {
                node.set(name(child), JsonNodeFactory.instance.arrayNode().add(existing).add(value));
            }
        }
        return node;
    }

    private static @Nullable Element child(@Nullable Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }

    private static List<Element> children(@Nullable Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Element e : elements(parent)) {
            if (name.equals(name(e))) {
                result.add(e);
            }
        }
        return result;
    }

    private static List<Element> elements(@Nullable Element parent) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    private static String name(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static @Nullable String text(@Nullable Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    // --- resolving declared dependencies ---

    private Map<Scope, List<ResolvedDependency>> resolveDependencies(ResolvedPom pom, MavenExecutionContextView ctx) {
        ResolutionEventListener listener = ctx.getResolutionListener();
        MavenSettings settings = ctx.getSettings();
        HttpSender http = HttpSenderExecutionContextView.view(ctx).getHttpSender();

        List<MavenRepository> repositories = new ArrayList<>();
        List<MavenRepository> declared = new ArrayList<>(pom.getRequested().getRepositories());
        if (settings != null) {
            declared.replaceAll(settings::resolve);
            declared.addAll(settings.getActiveRepositories());
        }
        MavenRepository central = new MavenRepository("central", MAVEN_CENTRAL, null, "false", true, null, null, null, null);
        declared.add(settings == null ? central : settings.resolve(central));
        for (MavenRepository repository : declared) {
            if (repository.getUri() != null && repositories.stream().noneMatch(r -> sameUri(r.getUri(), repository.getUri()))) {
                repositories.add(repository);
                listener.repository(repository, pom);
            }
        }

        Map<Scope, List<ResolvedDependency>> result = new EnumMap<>(Scope.class);
        for (Scope scope : Scope.values()) {
            result.put(scope, new ArrayList<>());
        }
        for (Dependency dependency : pom.getRequestedDependencies()) {
            Scope declaredScope = Scope.fromName(pom.getValue(dependency.getScope()));
            if (declaredScope == null) {
                continue;
            }
            ResolvedDependency resolved = resolve(dependency, pom, repositories, settings, http, listener);
            if (resolved == null) {
                continue;
            }
            for (Scope scope : Scope.values()) {
                if (scope.includes(declaredScope)) {
                    result.get(scope).add(resolved);
                    listener.dependency(scope, resolved, pom);
                }
            }
        }
        return result;
    }

    private @Nullable ResolvedDependency resolve(Dependency dependency, ResolvedPom pom, List<MavenRepository> repositories,
                                                 @Nullable MavenSettings settings, HttpSender http, ResolutionEventListener listener) {
        String groupId = pom.getValue(dependency.getGroupId());
        String artifactId = pom.getValue(dependency.getArtifactId());
        String version = pom.getValue(dependency.getVersion());
        GroupArtifactVersion gav = new GroupArtifactVersion(groupId, artifactId, version);
        List<String> attempted = new ArrayList<>();
        if (groupId == null || version == null || version.contains("${")) {
            listener.downloadError(gav, attempted, pom.getRequested());
            return null;
        }
        String groupPath = groupId.replace('.', '/') + "/" + artifactId + "/";

        if ("LATEST".equals(version) || "RELEASE".equals(version)) {
            listener.downloadMetadata(gav);
            Version best = null;
            for (MavenRepository repository : repositories) {
                Element versioning = child(metadata(repository, groupPath + "maven-metadata.xml", settings, http, listener), "versioning");
                String candidate = text(versioning, "LATEST".equals(version) ? "latest" : "release");
                if (candidate == null || candidate.isEmpty()) {
                    candidate = text(versioning, "release");
                }
                if (candidate != null && !candidate.isEmpty() && (best == null || new Version(candidate).compareTo(best) > 0)) {
                    best = new Version(candidate);
                }
            }
            if (best == null) {
                listener.downloadError(gav, attempted, pom.getRequested());
                return null;
            }
            version = best.toString();
            gav = new GroupArtifactVersion(groupId, artifactId, version);
        }

        listener.download(gav);
        for (MavenRepository repository : repositories) {
            String datedSnapshotVersion = null;
            if (version.endsWith("-SNAPSHOT")) {
                Element snapshot = child(child(metadata(repository, groupPath + version + "/maven-metadata.xml", settings, http, listener),
                        "versioning"), "snapshot");
                if (text(snapshot, "timestamp") != null && text(snapshot, "buildNumber") != null) {
                    datedSnapshotVersion = version.substring(0, version.length() - "SNAPSHOT".length()) +
                                           text(snapshot, "timestamp") + "-" + text(snapshot, "buildNumber");
                }
            }
            String uri = base(repository) + groupPath + version + "/" + artifactId + "-" +
                         (datedSnapshotVersion == null ? version : datedSnapshotVersion) + ".pom";
            attempted.add(uri);
            if (fetch(repository, uri, settings, http, listener) != null) {
                ResolvedGroupArtifactVersion resolved = new ResolvedGroupArtifactVersion(
                        repository.getUri(), groupId, artifactId, version, datedSnapshotVersion);
                listener.downloadSuccess(resolved, pom);
                return ResolvedDependency.builder()
                        .gav(resolved)
                        .requested(dependency)
                        .dependencies(Collections.emptyList())
                        .depth(0)
                        .type(dependency.getType())
                        .classifier(pom.getValue(dependency.getClassifier()))
                        .optional("true".equals(pom.getValue(dependency.getOptional())))
                        .build();
            }
        }
        listener.downloadError(gav, attempted, pom.getRequested());
        return null;
    }

    private static @Nullable Element metadata(MavenRepository repository, String path, @Nullable MavenSettings settings,
                                              HttpSender http, ResolutionEventListener listener) {
        byte[] body = fetch(repository, base(repository) + path, settings, http, listener);
        if (body == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static @Nullable byte[] fetch(MavenRepository repository, String uri, @Nullable MavenSettings settings,
                                          HttpSender http, ResolutionEventListener listener) {
        try {
            if (uri.startsWith("file:")) {
                Path path = Path.of(URI.create(uri));
                return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
            }
            HttpSender.Request.Builder request = http.get(uri);
            Map<String, String> headers = settings == null ? Collections.emptyMap() :
                    settings.headersFor(repository.getId(), repository.getUsername(), repository.getPassword());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request = request.withHeader(header.getKey(), header.getValue());
            }
            try (HttpSender.Response response = request.send()) {
                return response.isSuccessful() ? response.getBodyAsBytes() : null;
            }
        } catch (Exception e) {
            listener.repositoryAccessFailed(repository.getUri(), e);
            return null;
        }
    }

    private static String base(MavenRepository repository) {
        return repository.getUri().endsWith("/") ? repository.getUri() : repository.getUri() + "/";
    }

    private static boolean sameUri(String a, String b) {
        return a.replaceAll("/+$", "").equals(b.replaceAll("/+$", ""));
    }

    public static class Builder {
        private final Map<String, String> configProperties = new LinkedHashMap<>();
        private boolean skipDependencyResolution;

        /** Reads -Dname=value properties from a .mvn/maven.config file, if it exists. */
        public Builder mavenConfig(@Nullable Path mavenConfig) {
            if (mavenConfig != null && Files.isRegularFile(mavenConfig)) {
                try {
                    Matcher m = DEFINE.matcher(Files.readString(mavenConfig));
                    while (m.find()) {
                        configProperties.put(m.group(1), m.group(2));
                    }
                } catch (Exception ignored) {
                    // an unreadable maven.config contributes nothing
                }
            }
            return this;
        }

        public Builder skipDependencyResolution(boolean skip) {
            this.skipDependencyResolution = skip;
            return this;
        }

        public MavenParser build() {
            return new MavenParser(new LinkedHashMap<>(configProperties), skipDependencyResolution);
        }
    }
}

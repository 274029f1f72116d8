/*
 * Turns one metadata JSON file into records and GradleProject model objects, working on Jackson's
 * untyped map form and reading most keys with a default when absent. Resolved dependencies are
 * stored once in a shared "resolvedDeps" table, and configurations and table entries refer to them
 * by integer index. buildResolvedDep expands those indexes into trees. Configurations are built in
 * two passes so that extendsFrom can name a configuration that appears later in the JSON. read
 * declares no checked exceptions, because SneakyThrows lets Jackson's I/O and parse errors
 * propagate. A value of an unexpected JSON type fails with ClassCastException.
 */
package io.moderne.cli.build.step.ext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.gradle.marker.GradleBuildscript;
import org.dorlerio.gradle.marker.GradleDependencyConfiguration;
import org.dorlerio.gradle.marker.GradleDependencyConstraint;
import org.dorlerio.gradle.marker.GradlePluginDescriptor;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.maven.tree.Dependency;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Reads a Gradle metadata JSON file and converts its flat/index-based JSON
 * structures into the DorleRio model types (GradleProject, etc.).
 */
public class GradleMetadataReader {

    /**
     * One mapper is shared by all calls. It is never reconfigured after construction.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Top-level metadata envelope. */
    public record Metadata(
            int formatVersion,
            String gradleVersion,
            List<ProjectMetadata> projects
    ) {
    }

    /**
     * gradleProject is null when the JSON has no gradleProject object or holds a non-object there.
     */
    public record ProjectMetadata(
            String projectPath,
            String projectDir,
            boolean hasKotlinPlugin,
            boolean hasScalaPlugin,
            List<SourceSetMetadata> sourceSets,
            @Nullable GradleProject gradleProject
    ) {
    }

    /**
     * Directories and classpath entries stay as plain strings. The version fields and
     * compileTaskUpToDate are null when the JSON omits them.
     */
    public record SourceSetMetadata(
            String name,
            List<String> javaSourceDirectories,
            List<String> kotlinSourceDirectories,
            List<String> groovySourceDirectories,
            List<String> scalaSourceDirectories,
            List<String> resourceDirectories,
            List<String> compileClasspath,
            List<String> outputClassesDirs,
            @Nullable String javaSourceVersion,
            @Nullable String javaTargetVersion,
            @Nullable Boolean compileTaskUpToDate,
            @Nullable String kotlinVersion
    ) {
    }

    /**
     * Read and deserialize a Gradle metadata JSON file.
     */
    @SneakyThrows
    public static Metadata read(Path metadataJson) {
        Map<String, Object> root = MAPPER.readValue(metadataJson.toFile(),
                new TypeReference<Map<String, Object>>() {
                });

        // Defaults to 1 when absent. Any JSON number is accepted and truncated to an int, so 2.7
        // becomes 2.
        int formatVersion = ((Number) root.getOrDefault("formatVersion", 1)).intValue();
        String gradleVersion = (String) root.getOrDefault("gradleVersion", "");

        //noinspection unchecked
        List<Map<String, Object>> rawProjects = (List<Map<String, Object>>) root.getOrDefault("projects", Collections.emptyList());

        List<ProjectMetadata> projects = new ArrayList<>(rawProjects.size());
        for (Map<String, Object> rawProject : rawProjects) {
            projects.add(deserializeProject(rawProject));
        }

        return new Metadata(formatVersion, gradleVersion, projects);
    }

    // --- Internal deserialization ---

    @SuppressWarnings("unchecked")
    private static ProjectMetadata deserializeProject(Map<String, Object> raw) {
        // Defaults to ":" when absent.
        String projectPath = (String) raw.getOrDefault("projectPath", ":");
        String projectDir = (String) raw.getOrDefault("projectDir", "");
        // True only for a JSON boolean true; a missing key, false or any other value gives false.
        boolean hasKotlinPlugin = Boolean.TRUE.equals(raw.get("hasKotlinPlugin"));
        boolean hasScalaPlugin = Boolean.TRUE.equals(raw.get("hasScalaPlugin"));

        List<Map<String, Object>> rawSourceSets = (List<Map<String, Object>>)
                raw.getOrDefault("sourceSets", Collections.emptyList());
        List<SourceSetMetadata> sourceSets = new ArrayList<>(rawSourceSets.size());
        for (Map<String, Object> ss : rawSourceSets) {
            sourceSets.add(deserializeSourceSet(ss));
        }

        GradleProject gradleProject = null;
        Object rawGp = raw.get("gradleProject");
        if (rawGp instanceof Map) {
            //noinspection unchecked
            gradleProject = deserializeGradleProject((Map<String, Object>) rawGp);
        }

        return new ProjectMetadata(projectPath, projectDir, hasKotlinPlugin, hasScalaPlugin, sourceSets, gradleProject);
    }

    @SuppressWarnings("unchecked")
    private static SourceSetMetadata deserializeSourceSet(Map<String, Object> raw) {
        // The name defaults to "main" and each list defaults to empty. compileTaskUpToDate is kept
        // only when it is a JSON boolean and is null otherwise.
        return new SourceSetMetadata(
                (String) raw.getOrDefault("name", "main"),
                (List<String>) raw.getOrDefault("javaSourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("kotlinSourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("groovySourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("scalaSourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("resourceDirectories", Collections.emptyList()),
                (List<String>) raw.getOrDefault("compileClasspath", Collections.emptyList()),
                (List<String>) raw.getOrDefault("outputClassesDirs", Collections.emptyList()),
                (String) raw.get("javaSourceVersion"),
                (String) raw.get("javaTargetVersion"),
                raw.get("compileTaskUpToDate") instanceof Boolean ? (Boolean) raw.get("compileTaskUpToDate") : null,
                (String) raw.get("kotlinVersion")
        );
    }

    /**
     * Package-private entry for a single project object. The one resolvedDeps table serves both
     * the project configurations and the buildscript configurations, so indexes in either refer to
     * the same entries. Every call creates a fresh random id.
     */
    @SuppressWarnings("unchecked")
    static GradleProject deserializeGradleProject(Map<String, Object> data) {
        List<GradlePluginDescriptor> plugins = deserializePlugins(
                (List<Map<String, Object>>) data.getOrDefault("plugins", Collections.emptyList()));

        List<MavenRepository> repositories = deserializeRepositories(
                (List<Map<String, Object>>) data.getOrDefault("mavenRepositories", Collections.emptyList()));

        List<Map<String, Object>> resolvedDeps = (List<Map<String, Object>>)
                data.getOrDefault("resolvedDeps", Collections.emptyList());

        Map<String, GradleDependencyConfiguration> configurations = deserializeConfigurations(
                (Map<String, Object>) data.getOrDefault("nameToConfiguration", Collections.emptyMap()),
                resolvedDeps);

        GradleBuildscript buildscript = deserializeBuildscript(
                (Map<String, Object>) data.getOrDefault("buildscript", Collections.emptyMap()),
                resolvedDeps);

        return GradleProject.builder()
                .id(Tree.randomId())
                .group((String) data.get("group"))
                .name((String) data.getOrDefault("name", ""))
                .version((String) data.get("version"))
                .path((String) data.getOrDefault("path", ""))
                .plugins(plugins)
                .mavenRepositories(repositories)
                .nameToConfiguration(configurations)
                .buildscript(buildscript)
                .build();
    }

    private static List<GradlePluginDescriptor> deserializePlugins(List<Map<String, Object>> raw) {
        List<GradlePluginDescriptor> result = new ArrayList<>(raw.size());
        for (Map<String, Object> p : raw) {
            // fullyQualifiedClassName defaults to an empty string; id stays null when absent.
            result.add(new GradlePluginDescriptor(
                    (String) p.getOrDefault("fullyQualifiedClassName", ""),
                    (String) p.get("id")));
        }
        return result;
    }

    private static List<MavenRepository> deserializeRepositories(List<Map<String, Object>> raw) {
        List<MavenRepository> result = new ArrayList<>(raw.size());
        for (Map<String, Object> r : raw) {
            // Only id, uri, releases and snapshots come from the JSON; the remaining constructor
            // arguments are fixed.
            result.add(new MavenRepository(
                    (String) r.getOrDefault("id", ""),
                    (String) r.getOrDefault("uri", ""),
                    (String) r.get("releases"),
                    (String) r.get("snapshots"),
                    true,
                    null,
                    null,
                    null,
                    null));
        }
        return result;
    }

    /**
     * Starts a fresh cycle guard for one top-level dependency.
     */
    private static ResolvedDependency buildResolvedDep(
            List<Map<String, Object>> rawTable, int idx, int depth) {
        return buildResolvedDep(rawTable, idx, depth, new HashSet<>());
    }

    /**
     * Recursive expansion of table entry idx, with depth rising by one per level. visited holds
     * only the indexes on the current path, so a cycle ends in a leaf. For example, with entry 0
     * depending on 1 and entry 1 depending on 0, building 0 yields 0 then 1 then 0 again with no
     * children. An index outside the table throws IndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    private static ResolvedDependency buildResolvedDep(
            List<Map<String, Object>> rawTable, int idx, int depth,
            Set<Integer> visited) {
        Map<String, Object> rd = rawTable.get(idx);

        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(
                null,
                (String) rd.getOrDefault("groupId", ""),
                (String) rd.getOrDefault("artifactId", ""),
                (String) rd.get("version"),
                null);

        Dependency requested = null;
        if (rd.get("requested") instanceof Map) {
            requested = deserializeRequestedDependency((Map<String, Object>) rd.get("requested"));
        }

        // Guard against cyclic dependency graphs
        List<ResolvedDependency> deps;
        if (visited.add(idx)) {
            List<Number> childIdxs = (List<Number>) rd.getOrDefault("deps", Collections.emptyList());
            deps = new ArrayList<>(childIdxs.size());
            for (Number childIdx : childIdxs) {
                deps.add(buildResolvedDep(rawTable, childIdx.intValue(), depth + 1, visited));
            }
            // Removing idx after its children lets a shared entry, as in a diamond, be expanded in
            // full under every parent that reaches it.
            visited.remove(idx);
        } else {
            deps = Collections.emptyList();
        }

        return ResolvedDependency.builder()
                .gav(gav)
                .requested(requested)
                .type((String) rd.get("type"))
                .classifier((String) rd.get("classifier"))
                .optional((Boolean) rd.get("optional"))
                .depth(depth)
                .dependencies(deps)
                .build();
    }

    /**
     * First pass builds each configuration with an empty extendsFrom and records the parent names;
     * second pass links parents by name. LinkedHashMap keeps the JSON key order. The name comes
     * from the "name" field, falling back to the map key, and a later duplicate name replaces the
     * earlier entry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, GradleDependencyConfiguration> deserializeConfigurations(
            Map<String, Object> raw, List<Map<String, Object>> rawDepTable) {
        Map<String, GradleDependencyConfiguration> result = new LinkedHashMap<>();
        Map<String, List<String>> extendsFromMap = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Map<String, Object> cfg = (Map<String, Object>) entry.getValue();
            String name = (String) cfg.getOrDefault("name", entry.getKey());

            List<String> extendsFrom = (List<String>) cfg.getOrDefault("extendsFrom", Collections.emptyList());
            extendsFromMap.put(name, extendsFrom);

            // requested deps
            List<Map<String, Object>> rawRequested = (List<Map<String, Object>>)
                    cfg.getOrDefault("requested", Collections.emptyList());
            List<Dependency> requested = deserializeRequestedDependencies(rawRequested);

            // directResolved deps: list of indexes into rawDepTable
            List<Number> indexes = (List<Number>) cfg.getOrDefault("directResolved", Collections.emptyList());
            List<ResolvedDependency> directResolved = new ArrayList<>(indexes.size());
            for (Number idx : indexes) {
                // Each direct index is expanded into its own tree at depth 0, with a fresh cycle
                // guard per tree.
                directResolved.add(buildResolvedDep(rawDepTable, idx.intValue(), 0));
            }

            // constraints
            List<Map<String, Object>> rawConstraints = (List<Map<String, Object>>)
                    cfg.getOrDefault("constraints", Collections.emptyList());
            List<GradleDependencyConstraint> constraints = deserializeConstraints(rawConstraints);

            // attributes
            Object rawAttrs = cfg.get("attributes");
            // The map is cast without checking that its values are strings.
            Map<String, String> attributes = rawAttrs instanceof Map
                    ? (Map<String, String>) rawAttrs
                    : Collections.emptyMap();

            GradleDependencyConfiguration configuration = new GradleDependencyConfiguration(
                    name,
                    (String) cfg.get("description"),
                    Boolean.TRUE.equals(cfg.get("isTransitive")),
                    Boolean.TRUE.equals(cfg.get("isCanBeResolved")),
                    Boolean.TRUE.equals(cfg.get("isCanBeConsumed")),
                    Boolean.TRUE.equals(cfg.get("isCanBeDeclared")),
                    Collections.emptyList(), // extendsFrom: filled in second pass
                    requested,
                    directResolved,
                    (String) cfg.get("exceptionType"),
                    (String) cfg.get("message"),
                    constraints,
                    attributes);

            result.put(name, configuration);
        }

        // Second pass: wire up extendsFrom references
        for (Map.Entry<String, List<String>> entry : extendsFromMap.entrySet()) {
            GradleDependencyConfiguration cfg = result.get(entry.getKey());
            // Configurations with no parents keep the empty list from the first pass.
            if (cfg != null && !entry.getValue().isEmpty()) {
                List<GradleDependencyConfiguration> parents = new ArrayList<>();
                for (String parentName : entry.getValue()) {
                    GradleDependencyConfiguration parent = result.get(parentName);
                    // Parent names with no matching configuration are skipped silently.
                    if (parent != null) {
                        parents.add(parent);
                    }
                }
                // Mutates the configuration already stored in result, so the parents are the same
                // instances the map returns.
                cfg.unsafeSetExtendsFrom(parents);
            }
        }

        return result;
    }

    private static List<Dependency> deserializeRequestedDependencies(List<Map<String, Object>> raw) {
        List<Dependency> result = new ArrayList<>(raw.size());
        for (Map<String, Object> m : raw) {
            result.add(deserializeRequestedDependency(m));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Dependency deserializeRequestedDependency(Map<String, Object> m) {
        // groupId and version may be null; artifactId defaults to an empty string.
        GroupArtifactVersion gav = new GroupArtifactVersion(
                (String) m.get("groupId"),
                (String) m.getOrDefault("artifactId", ""),
                (String) m.get("version"));

        // exclusions: list of objects with groupId and artifactId
        List<Map<String, Object>> rawExclusions = (List<Map<String, Object>>)
                m.getOrDefault("exclusions", Collections.emptyList());
        List<GroupArtifact> exclusions = deserializeExclusions(rawExclusions);

        Object rawAttrs = m.get("attributes");
        Map<String, String> attributes = rawAttrs instanceof Map
                ? (Map<String, String>) rawAttrs
                : Collections.emptyMap();

        // optional is stored as the string form of whatever JSON value is present, so true becomes
        // "true" and 1 becomes "1".
        return Dependency.builder()
                .gav(gav)
                .classifier((String) m.get("classifier"))
                .type((String) m.get("type"))
                .scope((String) m.get("scope"))
                .exclusions(exclusions)
                .optional(m.get("optional") != null ? m.get("optional").toString() : null)
                .attributes(attributes)
                .build();
    }

    private static List<GroupArtifact> deserializeExclusions(List<Map<String, Object>> raw) {
        List<GroupArtifact> result = new ArrayList<>(raw.size());
        for (Map<String, Object> e : raw) {
            // groupId may be null; artifactId defaults to an empty string.
            result.add(new GroupArtifact(
                    (String) e.get("groupId"),
                    (String) e.getOrDefault("artifactId", "")));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<GradleDependencyConstraint> deserializeConstraints(List<Map<String, Object>> raw) {
        List<GradleDependencyConstraint> result = new ArrayList<>(raw.size());
        for (Map<String, Object> c : raw) {
            // Only groupId, artifactId and rejectedVersions have defaults; the other version
            // fields stay null when absent.
            result.add(GradleDependencyConstraint.builder()
                    .groupId((String) c.getOrDefault("groupId", ""))
                    .artifactId((String) c.getOrDefault("artifactId", ""))
                    .requiredVersion((String) c.get("requiredVersion"))
                    .preferredVersion((String) c.get("preferredVersion"))
                    .strictVersion((String) c.get("strictVersion"))
                    .branch((String) c.get("branch"))
                    .reason((String) c.get("reason"))
                    .rejectedVersions((List<String>) c.getOrDefault("rejectedVersions", Collections.emptyList()))
                    .build());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static GradleBuildscript deserializeBuildscript(
            Map<String, Object> raw, List<Map<String, Object>> rawDepTable) {
        List<MavenRepository> repositories = deserializeRepositories(
                (List<Map<String, Object>>) raw.getOrDefault("mavenRepositories", Collections.emptyList()));

        // Buildscript configurations resolve indexes against the same table as the project
        // configurations.
        Map<String, GradleDependencyConfiguration> nameToConfiguration = deserializeConfigurations(
                (Map<String, Object>) raw.getOrDefault("nameToConfiguration", Collections.emptyMap()),
                rawDepTable);

        // Every call creates a fresh random id; repositories and configurations default to empty
        // when absent.
        return new GradleBuildscript(Tree.randomId(), repositories, nameToConfiguration);
    }
}

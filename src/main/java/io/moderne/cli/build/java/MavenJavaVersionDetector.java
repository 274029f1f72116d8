/*
 * Works out which Java versions a Maven project can build with by collecting constraints from its
 * POM files and JVM option files. getJavaVersionConstraints walks the project tree, queuing POMs
 * for the parser and scanning maven.config and jvm.config for module-system flags. It then parses
 * all POMs in one batch through a POM cache and an execution context built by
 * createExecutionContext. Each resolved POM goes through detectJavaVersion, which runs the
 * property, dependency and plugin detectors in turn. All of them feed one
 * DetectedVersionConstraints accumulator that is logged and returned, while processJavaVersion and
 * processJavaVersionRange turn strings such as 1.8 or [11,17) into numbers and ranges.
 */
package io.moderne.cli.build.java;

import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.cli.Repository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.jdk.JavaVersionConstraint;
import io.moderne.cli.jdk.JavaVersionRange;
import io.moderne.cli.parsing.maven.H2MvStorePomCache;
import io.moderne.cli.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.MavenExecutionContextView;
import org.dorlerio.maven.MavenParser;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.internal.MavenParsingException;
import org.dorlerio.maven.tree.Dependency;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Plugin;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Version;
import org.dorlerio.xml.tree.Xml;

/**
 * The Lombok-generated constructor takes only mavenCacheFile, the sole non-static final field.
 */
@RequiredArgsConstructor
public class MavenJavaVersionDetector {
    /**
     * Matches --add-opens or --add-exports anywhere in a string, since find() is used; these
     * module-system options exist only from Java 9, so every hit yields an at-least-9 constraint.
     */
    private static final Pattern ADD_OPENS = Pattern.compile("--add-(opens|exports)");

    /**
     * Location of the H2 store backing the POM cache; a cache on this file is opened and closed
     * within each getJavaVersionConstraints call.
     */
    private final Path mavenCacheFile;

    /**
     * Property names checked, in this order, in each resolved POM; every one whose resolved value
     * parses as a Java version adds its own constraint, so a POM setting both java.version and
     * maven.compiler.source contributes two.
     */
    private static final List<String> JAVA_VERSION_PROPERTIES = Arrays.asList(
            "base.java.version",
            "java.level",
            "java.version",
            "java.test.version",
            "javaVersion",
            "jdk.version",
            "jdkVersion",
            "maven.compiler.source",
            "maven.compiler.target",
            "maven.compiler.release",
            "maven.compiler.testSource",
            "maven.compiler.testTarget",
            "minimalJavaBuildVersion",
            "release.version",
            "source.level",
            "version.java",
            "version.jdk"
    );

    /**
     * Only consulted by detectInProperties, where it takes part in the test that singles out
     * maven.compiler.release.
     */
    private static final List<String> COMPILER_VERSION_PROPERTIES = Arrays.asList(
            "maven.compiler.source",
            "maven.compiler.target",
            "maven.compiler.testSource",
            "maven.compiler.testTarget"
    );

    /**
     * Lombok versions keyed to ranges with no lower bound and a rising upper bound, e.g. 1.18.22
     * paired with up to 17 and 1.18.30 with up to 21; how a version falling between keys is
     * matched is decided by CompatibilityMatrix.
     */
    private static final CompatibilityMatrix<Version> LOMBOK_VERSIONS = new CompatibilityMatrix<>(new TreeMap<Version, Function<Version, JavaVersionRange>>() {{
        put(new Version("0.0.0"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 8));
        put(new Version("1.16.8"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 9));
        put(new Version("1.16.20"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 10));
        put(new Version("1.16.22"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 11));
        put(new Version("1.18.6"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 12));
        put(new Version("1.18.12"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 14));
        put(new Version("1.18.20"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 16));
        put(new Version("1.18.22"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 17));
        put(new Version("1.18.24"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 18));
        put(new Version("1.18.26"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 19));
        put(new Version("1.18.28"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 20));
        put(new Version("1.18.30"), v -> JavaVersionRange.of(Integer.MIN_VALUE, 21));
    }});

    /**
     * Mockito versions keyed to ranges with an open upper bound and a rising lower bound: 0.0.0
     * with 6 and up, 3.0.0 with 8 and up, 5.0.0 with 11 and up.
     */
    private static final CompatibilityMatrix<Version> MOCKITO_VERSION = new CompatibilityMatrix<>(new TreeMap<Version, Function<Version, JavaVersionRange>>() {{
        put(new Version("0.0.0"), v -> JavaVersionRange.of(6, Integer.MAX_VALUE));
        put(new Version("3.0.0"), v -> JavaVersionRange.of(8, Integer.MAX_VALUE));
        put(new Version("5.0.0"), v -> JavaVersionRange.of(11, Integer.MAX_VALUE));
    }});

    /**
     * @param mavenRoot The project source files located on disk.
     * @param buildLog  The place to write build logs to.
     * @return The JDK versions detected from the input project. A maximum version, a minimum version,
     * or both may be detected.
     */
    public Collection<JavaVersionConstraint> getJavaVersionConstraints(Path mavenRoot, @Nullable Repository repository, Path buildLog) {
        // Dependency resolution is skipped, so only the POM model, properties and plugin
        // configuration are needed; the parser also reads .mvn/maven.config under the root.
        MavenParser mavenParser = MavenParser.builder()
                .mavenConfig(mavenRoot.resolve(".mvn/maven.config"))
                .skipDependencyResolution(true)
                .build();

        // One accumulator shared by the file walk and by every POM's detectors, so constraints
        // from all modules end up together.
        DetectedVersionConstraints detected = new DetectedVersionConstraints();
        List<Path> pomFiles = new ArrayList<>();
        try {
            Files.walkFileTree(mavenRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Default-excluded directories are pruned whole, as are git-ignored ones when
                    // a repository is given.
                    if (Repository.directoryExcludedByDefault(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (repository != null && repository.isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Path.endsWith compares whole name elements, so only directories named
                    // exactly src are pruned, and no POM or config file below one is ever
                    // collected.
                    if (dir.endsWith("src")) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Files the parser accepts are queued for one batch parse later; other files
                    // are examined only if named maven.config or jvm.config, and a module flag in
                    // their text adds a constraint labelled like `jvm.config` use of
                    // `--add-opens`.
                    if (mavenParser.accept(file.getFileName())) {
                        pomFiles.add(file);
                    } else if (file.endsWith("maven.config") || file.endsWith("jvm.config")) {
                        Matcher matcher = ADD_OPENS.matcher(new String(Files.readAllBytes(file)));
                        if (matcher.find()) {
                            detected.atLeast(String.format("`%s` use of `%s`", file.getFileName(), matcher.group(0)), 9);
                        }
                    }
                    return super.visitFile(file, attrs);
                }
            });
        } catch (IOException e) {
            // A failed walk aborts the whole call, unlike parse failures below, which are only
            // logged.
            throw new UncheckedIOException(e);
        }

        try (H2MvStorePomCache cache = new H2MvStorePomCache(mavenCacheFile)) {
            // Only parsed documents that carry a MavenResolutionResult marker reach
            // detectJavaVersion, each with its resolved POM.
            mavenParser
                    .parse(pomFiles, null, createExecutionContext(repository, cache, buildLog))
                    .filter(Xml.Document.class::isInstance)
                    .map(pom -> pom.getMarkers().findFirst(MavenResolutionResult.class))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(MavenResolutionResult::getPom)
                    .forEach(resolvedPom -> detectJavaVersion(buildLog, mavenRoot, resolvedPom, detected));

            detected.writeConstraintsToLog(buildLog);
        } catch (Exception e) {
            // Any exception during parsing or detection is logged and swallowed, so constraints
            // found before it, including those from the file walk, are still returned; the
            // constraint summary is then not written to the log.
            LogUtils.logStackTrace(buildLog, "Parsing Maven POM files failed with an exception", e);
        }

        return detected.getConstraints();
    }

    /**
     * Builds the context the parser uses to fetch POMs: an in-memory context, an HTTP sender
     * honouring the artifact store's skip-SSL setting, the shared H2 POM cache, Maven settings,
     * and a listener that logs download problems.
     */
    private static ExecutionContext createExecutionContext(@Nullable Repository repository, H2MvStorePomCache h2Cache, Path buildLog) {
        // The empty consumer drops errors reported through the context; download and repository
        // failures still reach the build log through the listener set below.
        InMemoryExecutionContext context = new InMemoryExecutionContext(t -> {
        });

        // SSL verification stays on unless an artifact store is configured for this repository
        // with connection settings that ask to skip it.
        boolean skipSsl = false;
        ModerneConfig moderneConfig = BuildPartitionConfig.getInstance().getModerneConfig();
        if (moderneConfig.hasArtifactStore(repository)) {
            ArtifactStore artifactStore = moderneConfig.getArtifactStore(repository);
            ArtifactStore.ConnectionSettings connectionSettings = artifactStore.getConnectionSettings();
            if (connectionSettings != null) {
                skipSsl = connectionSettings.isSkipSsl();
            }
        }

        // Each view layers its settings onto the same underlying context, and the Maven view is
        // what gets returned.
        HttpSenderExecutionContextView httpView = HttpSenderExecutionContextView.view(context)
                .setHttpSender(new UnirestHttpSender(skipSsl));
        MavenExecutionContextView mavenView = MavenExecutionContextView.view(httpView)
                .setPomCache(h2Cache);
        // A settings file configured for the repository is used when present; otherwise
        // readMavenSettingsFromDisk supplies the settings.
        Path settingsPath = BuildPartitionConfig.getInstance().mavenSettings().get(repository);
        if (settingsPath != null) {
            MavenSettings mavenSettings = MavenSettings.parse(settingsPath, mavenView);
            mavenView.setMavenSettings(mavenSettings);
        } else {
            mavenView.setMavenSettings(MavenSettings.readMavenSettingsFromDisk(mavenView));
        }
        mavenView.setResolutionListener(new ResolutionEventListener() {

            @Override
            public final void downloadError(GroupArtifactVersion gav, List<String> uris, @Nullable Pom containing) {
                // Lists every URI that was tried, one per indented line, and logs the text as a
                // MavenParsingException in the build log.
                StringBuilder builder = new StringBuilder(128);
                builder.append("Failed to download POM for ").append(gav).append(" from any of:\n");
                uris.forEach(uri -> builder.append(' ').append(uri).append('\n'));
                LogUtils.logStackTrace(
                        buildLog, "Parsing a Maven POM file failed with an exception",
                        new MavenParsingException(builder.toString()));
            }

            @Override
            public final void repositoryAccessFailed(String uri, Throwable e) {
                LogUtils.logStackTrace(buildLog, "Parsing a Maven POM file failed with an exception",
                        new MavenParsingException("Failed to access repository at " + uri, e));
            }
        });
        return mavenView;
    }

    /**
     * Skips POMs whose directory holds no subdirectories, then labels findings with the POM path
     * relative to mavenRoot and runs the property, dependency and plugin detectors in that order.
     */
    private static void detectJavaVersion(Path buildLog, Path mavenRoot, ResolvedPom resolvedPom, DetectedVersionConstraints detectedVersionConstraints) {
        Path sourcePath = resolvedPom.getRequested().getSourcePath();
        if (sourcePath != null) {
            Path parent = sourcePath.getParent();
            // If the directory cannot be listed, a warning is logged and the POM is still
            // examined.
            try (Stream<Path> stream = Files.list(parent)) {
                if (stream
                        .noneMatch(e -> Files.isDirectory(e))
                ) {
                    return;
                }
            } catch (IOException e) {
                LogUtils.logWarning(buildLog,
                        "Failed to list contents of " + parent + ": " + e.getMessage());
            }
        }

        // Strips the root prefix textually, e.g. /work/repo/app/pom.xml under /work/repo becomes
        // app/pom.xml; with no source path the label path is empty.
        Path pomPath = Paths.get((Optional.ofNullable(sourcePath).map(Path::toString).orElse(""))
                .replace(mavenRoot + File.separator, ""));

        detectInProperties(pomPath, resolvedPom, detectedVersionConstraints);
        detectInDependencies(pomPath, resolvedPom, detectedVersionConstraints);
        detectInPlugins(pomPath, resolvedPom, detectedVersionConstraints);
    }

    /**
     * Each listed property's raw value is passed through resolvedPom.getValue before parsing;
     * values that do not parse as a Java version are ignored.
     */
    private static void detectInProperties(Path pomPath, ResolvedPom resolvedPom, DetectedVersionConstraints detected) {
        Map<String, String> properties = resolvedPom.getProperties();
        for (String prop : JAVA_VERSION_PROPERTIES) {
            String property = properties.get(prop);
            property = resolvedPom.getValue(property);
            Integer version = processJavaVersion(property);
            if (version != null) {
                String matchedSource = buildDetectedVersionLabel(pomPath, prop, property);
                // The test holds only for maven.compiler.release; its value is raised to at least
                // 9 because the release option dates from Java 9, e.g. release 8 records 9 while
                // release 17 records 17.
                if (!COMPILER_VERSION_PROPERTIES.contains(prop) && "maven.compiler.release".equals(prop)) {
                    detected.source(matchedSource, Math.max(9, version));
                } else {
                    detected.source(matchedSource, version);
                }
            }
        }
    }

    /**
     * Only Lombok and any artifact in the org.mockito group are examined; each becomes a required
     * constraint labelled like app/pom.xml: org.projectlombok:lombok:1.18.30, with the range from
     * the matching table, and dependencies whose version resolves to null are skipped.
     */
    private static void detectInDependencies(Path pomPath, ResolvedPom resolvedPom, DetectedVersionConstraints detected) {
        for (Dependency dependency : resolvedPom.getRequestedDependencies()) {
            String version = null;
            JavaVersionRange range = null;
            if ("org.projectlombok".equals(dependency.getGroupId()) && "lombok".equals(dependency.getArtifactId())) {
                version = resolvedPom.getValue(dependency.getVersion());
                if (version != null) {
                    range = LOMBOK_VERSIONS.map(new Version(version));
                }
            } else if ("org.mockito".equals(dependency.getGroupId())) {
                version = resolvedPom.getValue(dependency.getVersion());
                if (version != null) {
                    range = MOCKITO_VERSION.map(new Version(version));
                }
            }

            if (version != null) {
                String str = String.format("%s:%s:%s", dependency.getGroupId(), dependency.getArtifactId(), version);
                String constraint = pomPath + ": " + str;
                detected.add(new JavaVersionConstraint(constraint, range).required(true));
            }
        }
    }

    /**
     * Declared and managed plugins are checked together, so a plugin in both lists is examined
     * twice; dispatch is on artifact id alone, regardless of group.
     */
    private static void detectInPlugins(Path pomPath, ResolvedPom resolvedPom, DetectedVersionConstraints detected) {
        List<Plugin> plugins = new ArrayList<>(resolvedPom.getPlugins());
        plugins.addAll(resolvedPom.getPluginManagement());
        for (Plugin plugin : plugins) {
            switch (plugin.getArtifactId()) {
                case "maven-jaxb-plugin": {
                    String matchedSource = buildDetectedVersionLabel(pomPath, plugin.getArtifactId(), "8");
                    // Presence of this plugin alone caps the build at Java 8, whatever its
                    // configuration.
                    detected.atMost(matchedSource, 8);
                    break;
                }
                case "maven-compiler-plugin": {
                    JsonNode configNode = plugin.getConfiguration();
                    if (configNode == null) {
                        // continue moves to the next plugin, skipping the break below; a compiler
                        // plugin without configuration adds nothing.
                        continue;
                    }
                    // Jackson's findValue searches the whole configuration tree for the first
                    // release field; when one exists, source, target and compiler arguments are
                    // not examined.
                    JsonNode releaseNode = configNode.findValue("release");
                    if (releaseNode != null) {
                        String release = Optional.ofNullable(resolvedPom.getValue(releaseNode.asText())).orElse("");
                        String matchedSource = buildDetectedVersionLabel(
                                pomPath,
                                plugin.getArtifactId() + ":configuration.release",
                                release
                        );
                        Integer version = processJavaVersion(release);
                        // As for the release property, 8 is recorded as 9; an unparsable release
                        // still implies at least 9.
                        if (version != null) {
                            detected.source(matchedSource, Math.max(9, version));
                        } else {
                            detected.atLeast(matchedSource, 9);
                        }
                    } else {
                        // Without release, source and target are recorded independently, so both
                        // may add a constraint for the same plugin.
                        JsonNode sourceNode = configNode.findValue("source");
                        if (sourceNode != null) {
                            String configSource = resolvedPom.getValue(sourceNode.asText());
                            Integer version = processJavaVersion(configSource);
                            if (version != null) {
                                String matchedSource = buildDetectedVersionLabel(
                                        pomPath,
                                        plugin.getArtifactId() + ":configuration.source",
                                        configSource
                                );
                                detected.source(matchedSource, version);
                            }
                        }

                        JsonNode targetNode = configNode.findValue("target");
                        if (targetNode != null) {
                            String configTarget = resolvedPom.getValue(targetNode.asText());
                            Integer version = processJavaVersion(configTarget);
                            if (version != null) {
                                String matchedSource = buildDetectedVersionLabel(
                                        pomPath,
                                        plugin.getArtifactId() + ":configuration.target",
                                        configTarget
                                );
                                detected.source(matchedSource, version);
                            }
                        }

                        // Each arg value is checked directly, then child by child if it has
                        // children; the first module flag found adds one at-least-9 constraint and
                        // ends the loop, so later args are not inspected.
                        for (JsonNode configArg : configNode.findValues("arg")) {
                            Matcher matcher = ADD_OPENS.matcher(configArg.asText());
                            String activation = null;
                            if (matcher.find()) {
                                activation = matcher.group(0);
                            } else {
                                Iterator<JsonNode> argElements = configArg.elements();
                                while (activation == null && argElements.hasNext()) {
                                    JsonNode element = argElements.next();
                                    matcher = ADD_OPENS.matcher(element.asText());
                                    if (matcher.find()) {
                                        activation = matcher.group(0);
                                    }
                                }
                            }
                            if (activation != null) {
                                detected.atLeast(String.format("%s: `%s:configuration.compilerArgs.arg` use of `%s`", pomPath, plugin.getArtifactId(), activation), 9);
                                break;
                            }
                        }
                    }
                    break;
                }
                case "maven-toolchains-plugin": {
                    JsonNode configNode = plugin.getConfiguration();
                    // Follows toolchains, then jdk, then version, each searched anywhere below the
                    // previous node; a missing step yields an empty Optional and no constraint.
                    Optional<JsonNode> versionNode = Optional.ofNullable(configNode)
                            .map(it -> it.findValue("toolchains"))
                            .map(it -> it.findValue("jdk"))
                            .map(it -> it.findValue("version"));
                    if (versionNode.isPresent()) {
                        String v = resolvedPom.getValue(versionNode.get().asText());
                        Integer version = processJavaVersion(v);
                        if (version != null) {
                            String matchedSource = buildDetectedVersionLabel(
                                    pomPath,
                                    plugin.getArtifactId() + ":toolchains.jdk.version",
                                    v
                            );
                            // The toolchain JDK version is only a lower bound, e.g. version 17
                            // records at least 17 and 1.8 records at least 8.
                            detected.atLeast(matchedSource, version);
                        }
                    }
                    break;
                }
                case "maven-enforcer-plugin": {
                    // Every execution is checked on its own, so several executions with
                    // requireJavaVersion each add a range.
                    for (Plugin.Execution execution : plugin.getExecutions()) {
                        Optional<JsonNode> versionNode = Optional.ofNullable(execution.getConfiguration())
                                .map(it -> it.findValue("rules"))
                                .map(it -> it.findValue("requireJavaVersion"))
                                .map(it -> it.findValue("version"));
                        if (versionNode.isPresent()) {
                            // If the trimmed text resolves to null, requireNonNull throws
                            // NullPointerException, which the catch in getJavaVersionConstraints
                            // logs.
                            String requireJavaVersion = Objects.requireNonNull(resolvedPom.getValue(
                                    versionNode.get().asText().trim()));
                            JavaVersionRange versionRange = processJavaVersionRange(requireJavaVersion);
                            if (versionRange != null) {
                                String matchedSource = buildDetectedVersionLabel(
                                        pomPath,
                                        plugin.getArtifactId() + ":configuration.rules.requireJavaVersion.version",
                                        requireJavaVersion
                                );
                                detected.add(matchedSource, versionRange);
                            }
                        }
                    }
                    break;
                }
                case "maven-surefire-plugin": {
                    // Only argLine is inspected; a module flag anywhere in it implies at least
                    // Java 9.
                    Optional<JsonNode> configArgNode = Optional.ofNullable(plugin.getConfiguration())
                            .map(it -> it.findValue("argLine"));
                    if (configArgNode.isPresent()) {
                        Matcher matcher = ADD_OPENS.matcher(configArgNode.get().asText());
                        if (matcher.find()) {
                            detected.atLeast(String.format(
                                            "%s: `%s:configuration.argLine` use of `%s`",
                                            pomPath,
                                            plugin.getArtifactId(),
                                            matcher.group(0)
                                    ),
                                    9);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Plain integers above 3 are taken as is (11 gives 11; 1 or 3 give null); other strings are
     * parsed as a double and accepted only strictly between 1 and 2, as the fractional part times
     * ten, rounded, so 1.8 gives 8, while 17.0.2 or 2.0 give null.
     */
    private static @Nullable Integer processJavaVersion(@Nullable String javaVersion) {
        if (javaVersion == null) {
            return null;
        }
        if (StringUtils.isNumeric(javaVersion)) {
            int version = Integer.parseInt(javaVersion);
            return version > 3 ? version : null;
        } else {
            // Legacy "1.x" notation maps to x
            try {
                double version = Double.parseDouble(javaVersion);
                if (version > 1d && version < 2d) {
                    double major = version - Math.floor(version);
                    return (int) Math.round(major * 10);
                } else {
                    return null;
                }
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
    }

    /**
     * Reads Maven-style ranges: a bare number n means n and up, otherwise bounds must be
     * bracketed, and exclusive bounds are shifted inward by one.
     */
    private static @Nullable JavaVersionRange processJavaVersionRange(String versionRange) {
        if (StringUtils.isNumeric(versionRange)) {
            return JavaVersionRange.of(Integer.parseInt(versionRange), Integer.MAX_VALUE);
        }

        // The first and last characters decide inclusivity; anything not opened with ( or [ and
        // closed with ) or ] is rejected.
        char start = versionRange.charAt(0);
        char end = versionRange.charAt(versionRange.length() - 1);
        if ((start != '(' && start != '[') || (end != ')' && end != ']')) {
            return null;
        }

        boolean lowerBoundInclusive = start == '[';
        boolean upperBoundInclusive = end == ']';

        if (versionRange.indexOf(',') != -1) {
            String[] parts = versionRange.substring(1, versionRange.length() - 1)
                    .split(",");
            // A leading comma leaves an empty first part, e.g. "(,11]" splits into "" and "11"
            if (parts.length == 2 && versionRange.indexOf(',') == 1) {
                Integer version = processJavaVersion(parts[1].trim());
                if (version != null) {
                    // (,11] gives no lower bound up to 11, while (,11) stops at 10.
                    return JavaVersionRange.of(Integer.MIN_VALUE, upperBoundInclusive ? version : version - 1);
                }
            } else if (parts.length == 1 && versionRange.indexOf(',') == (versionRange.length() - 2)) {
                Integer version = processJavaVersion(parts[0].trim());
                if (version != null) {
                    return JavaVersionRange.of(lowerBoundInclusive ? version : version + 1, Integer.MAX_VALUE);
                }
            } else if (parts.length == 2) {
                Integer lowerBound = processJavaVersion(parts[0].trim());
                Integer upperBound = processJavaVersion(parts[1].trim());
                if (lowerBound != null && upperBound != null) {
                    return JavaVersionRange.of(lowerBoundInclusive ? lowerBound : lowerBound + 1, upperBoundInclusive ? upperBound : upperBound - 1);
                }
            }
        } else if (lowerBoundInclusive && upperBoundInclusive) {
            Integer version = processJavaVersion(versionRange.substring(1, versionRange.length() - 1).trim());
            if (version != null) {
                return JavaVersionRange.of(version);
            }
        }

        return null;
    }

    /**
     * Produces labels such as app/pom.xml: `maven.compiler.release = 17`.
     */
    private static String buildDetectedVersionLabel(Path pomPath, String mavenProperty, String propertyValue) {
        return String.format("%s: `%s = %s`", pomPath, mavenProperty, propertyValue);
    }
}

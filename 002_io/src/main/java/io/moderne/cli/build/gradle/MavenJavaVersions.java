/*
 * Scans a Maven project tree for every pom.xml, parses those poms without dependency resolution,
 * and gathers Java version constraints from each one into a GradleVersionRanges accumulator, which
 * yields the returned BuildModule list. Constraints come from a fixed list of Java-level
 * properties, a declared Lombok dependency, and the maven-jaxb, maven-compiler and
 * maven-toolchains plugins. Lombok and compiler-plugin versions become ranges through two static
 * version tables. parseJavaLevel turns raw strings such as "17" or "1.8" into integers for all of
 * these. Each detectJavaVersions call opens the pom cache file and closes it before returning.
 */
package io.moderne.cli.build.gradle;

import com.fasterxml.jackson.databind.JsonNode;

import io.moderne.cli.Repository;
import io.moderne.cli.jdk.BuildModule;
import io.moderne.cli.jdk.JavaVersionRange;
import io.moderne.cli.config.ConfigStore;
import io.moderne.cli.parsing.maven.H2MvStorePomCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.MavenExecutionContextView;
import org.dorlerio.maven.MavenParser;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.tree.Dependency;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Plugin;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Version;
import org.dorlerio.xml.tree.Xml;

/**
 * Instance state is only the cache path; the property list and both version tables are static and
 * shared by every instance.
 */
public final class MavenJavaVersions {
    /**
     * Handed to a new H2MvStorePomCache on each detectJavaVersions call, so the file is opened and
     * closed once per call.
     */
    private final Path cacheFile;

    /**
     * Property names checked in every parsed pom, in this order; each one that resolves to a
     * parseable level adds its own source version entry.
     */
    private static final List<String> javaVersionProperties = Arrays.asList(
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
            "version.jdk");

    // Java versions supported by each Lombok version
    private static final VersionMapping<Version> lombokJavaLevels = new VersionMapping<Version>(
            new TreeMap<Version, Function<Version, JavaVersionRange>>() {
                {
                    // The TreeMap is filled in an instance initializer of an anonymous subclass;
                    // each lambda ignores its Version argument, so every entry stands for a fixed
                    // range whose lower bound of Integer.MIN_VALUE leaves it open below while the
                    // upper bound climbs from 8 to 21.
                    put(new Version("0.0.0"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 8));
                    put(new Version("1.16.8"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 9));
                    put(new Version("1.16.22"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 10));
                    put(new Version("1.18.12"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 14));
                    put(new Version("1.18.20"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 16));
                    put(new Version("1.18.22"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 17));
                    put(new Version("1.18.24"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 18));
                    put(new Version("1.18.26"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 19));
                    put(new Version("1.18.28"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 20));
                    put(new Version("1.18.30"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 21));
                }
            });

    // Java versions supported by each maven-compiler-plugin version
    private static final VersionMapping<Version> compilerPluginJavaLevels = new VersionMapping<Version>(
            new TreeMap<Version, Function<Version, JavaVersionRange>>() {
                {
                    // Built like the Lombok table: each entry gives a fixed range, open below up
                    // to 3.9.0, with the upper bound rising from 8 to 17.
                    put(new Version("0.0.0"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 8));
                    put(new Version("3.8.0"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 11));
                    put(new Version("3.9.0"), v -> JavaVersionRange.between(Integer.MIN_VALUE, 17));
                    // The newest entry flips shape, requiring at least 8 with no upper limit.
                    put(new Version("3.11.0"), v -> JavaVersionRange.between(8, Integer.MAX_VALUE));
                }
            });

    public MavenJavaVersions(Path mavenCacheFile) {
        this.cacheFile = mavenCacheFile;
    }

    /**
     * Lets checked exceptions, such as one thrown when the cache is closed at the end of the try
     * block, leave the method without a throws clause.
     */
    @SneakyThrows
    public final List<BuildModule> detectJavaVersions(Path mavenRoot, @Nullable Repository repository) {
        try (H2MvStorePomCache pomCache = new H2MvStorePomCache(cacheFile)) {
            // Skipping dependency resolution means only each pom's own contents and its resolved
            // properties, plugins and requested dependencies are read below.
            MavenParser pomParser = MavenParser.builder().skipDependencyResolution(true)
                    .build();
            // The callback given to the context does nothing with what it is handed.
            final MavenExecutionContextView ctx = MavenExecutionContextView.view(new InMemoryExecutionContext(t -> {
            }));
            // Pom lookups during parsing go through the cache opened above.
            ctx.setPomCache(pomCache);

            // Load settings.xml for parsing
            Path customSettings = ConfigStore.getInstance().getMavenSettings().forRepository(repository);
            // A settings file configured for this repository in the config store wins; otherwise
            // settings are read from disk.
            if (customSettings != null) {
                ctx.setMavenSettings(MavenSettings.parse(customSettings, ctx));
            } else {
                ctx.setMavenSettings(MavenSettings.readMavenSettingsFromDisk(ctx));
            }

            final List<Path> poms = new ArrayList<>();
            try {
                // Walks the whole tree with no directory skipped, so nested module poms are
                // collected too; only files named exactly pom.xml count.
                Files.walkFileTree(mavenRoot, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (file.getFileName().toString().equals("pom.xml")) {
                            poms.add(file);
                        }
                        return super.visitFile(file, attrs);
                    }
                });
            } catch (IOException e) {
                // Wraps the checked walk failure so it can leave the method.
                throw new UncheckedIOException(e);
            }

            GradleVersionRanges versions = new GradleVersionRanges();
            // Results that are not XML documents or lack a resolution marker are dropped, leaving
            // one ResolvedPom per usable file.
            pomParser.parse(poms, null, ctx)
                    .filter(Xml.Document.class::isInstance)
                    .map(pom -> pom.getMarkers().findFirst(MavenResolutionResult.class))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(MavenResolutionResult::getPom)
                    .forEach(pom -> {
                        Map<String, String> properties = pom.getProperties();
                        for (String prop : javaVersionProperties) {
                            // getValue resolves placeholders in the property's text; a missing or
                            // unparseable value makes parseJavaLevel return null and the property
                            // is skipped.
                            String javaLevelStr = pom.getValue(properties.get(prop));
                            Integer javaLevelInt = parseJavaLevel(javaLevelStr);
                            if (javaLevelInt != null) {
                                String description = String.format("Maven property `%s`", prop);
                                // Source, target and all other listed properties record the parsed
                                // level unchanged; only maven.compiler.release is raised, so
                                // release 8 is recorded as 9.
                                if (prop.equals("maven.compiler.source") ||
                                        prop.equals("maven.compiler.target") ||
                                        prop.equals("maven.compiler.testSource") ||
                                        prop.equals("maven.compiler.testTarget")) {
                                    versions.addSourceVersion(description, javaLevelInt);
                                } else if (prop.equals("maven.compiler.release")) {
                                    // release requires Java 9 or higher
                                    versions.addSourceVersion(description, Math.max(9, javaLevelInt));
                                } else {
                                    versions.addSourceVersion(description, javaLevelInt);
                                }
                            }
                        }

                        // Only declared dependencies are checked, matched on both group and
                        // artifact id; a version that resolves to null adds nothing.
                        for (Dependency req : pom.getRequestedDependencies()) {
                            if ("org.projectlombok".equals(req.getGroupId()) && "lombok".equals(req.getArtifactId())) {
                                String lombokVersion = pom.getValue(req.getVersion());
                                if (lombokVersion != null) {
                                    // For example, Lombok 1.18.22 is looked up in the Lombok
                                    // table, whose 1.18.22 entry gives a range up to Java 17.
                                    versions.addRange(
                                            "Lombok version " + lombokVersion,
                                            lombokJavaLevels.rangeFor(new Version(lombokVersion)));
                                }
                            }
                        }

                        // Plugins under pluginManagement are checked alongside build plugins, so
                        // one declared in both places is handled twice.
                        List<Plugin> plugins = new ArrayList<>(pom.getPlugins());
                        plugins.addAll(pom.getPluginManagement());
                        for (Plugin plugin : plugins) {
                            String desc = String.format("`%s`", plugin.getArtifactId());
                            // Matching uses the artifact id alone; a plugin with any group id and
                            // one of these ids is handled.
                            switch (plugin.getArtifactId()) {
                                case "maven-jaxb-plugin": {
                                    // jaxb adds a legacy range capped at Java 8.
                                    versions.addLegacyRange(desc, 8);
                                    break;
                                }
                                case "maven-compiler-plugin": {
                                    JsonNode config = plugin.getConfiguration();
                                    if (config != null) {
                                        // Jackson's findValue searches the whole configuration
                                        // tree, so a release nested under deeper elements is found
                                        // too; the raw text is not passed through getValue, so a
                                        // placeholder such as a property reference fails to parse
                                        // and falls back to a range from 9.
                                        JsonNode release = config.findValue("release");
                                        if (release != null) {
                                            // must be Java 9 or higher
                                            String description = desc + " `release` configuration";
                                            Integer releaseAsVersion = parseJavaLevel(release.asText());
                                            if (releaseAsVersion != null) {
                                                versions.addSourceVersion(description, Math.max(9, releaseAsVersion));
                                            } else {
                                                versions.addRangeFrom(description, 9);
                                            }
                                            // a `release` configuration skips the plugin version check
                                            continue;
                                        } else {
                                            // Source and target are only read when no release
                                            // setting exists, and each is recorded as its own
                                            // source version.
                                            JsonNode source = config.findValue("source");
                                            if (source != null) {
                                                Integer sourceAsVersion = parseJavaLevel(source.asText());
                                                if (sourceAsVersion != null) {
                                                    versions.addSourceVersion(desc + " `source` configuration", sourceAsVersion);
                                                }
                                            }
                                            JsonNode target = config.findValue("target");
                                            if (target != null) {
                                                Integer targetAsVersion = parseJavaLevel(target.asText());
                                                if (targetAsVersion != null) {
                                                    versions.addSourceVersion(desc + " `target` configuration", targetAsVersion);
                                                }
                                            }
                                        }
                                    }
                                    // The plugin version range is added even when no configuration
                                    // exists, but nothing is added if the version resolves to
                                    // null.
                                    String resolvedPluginVersion = pom.getValue(plugin.getVersion());
                                    if (resolvedPluginVersion != null) {
                                        Version maxVersion = new Version(resolvedPluginVersion);
                                        // For example, version 3.8.0 maps through the compiler
                                        // table to a range up to Java 11.
                                        versions.addRange(desc + " version " + resolvedPluginVersion,
                                                compilerPluginJavaLevels.rangeFor(maxVersion));
                                    }
                                    break;
                                }
                                case "maven-toolchains-plugin": {
                                    JsonNode config = plugin.getConfiguration();
                                    if (config != null) {
                                        // Follows toolchains, then jdk, then version, each found
                                        // with findValue; version text such as 11 adds a range
                                        // from 11, while a non-numeric range string parses to null
                                        // and is skipped.
                                        JsonNode toolchains = config.findValue("toolchains");
                                        if (toolchains != null) {
                                            JsonNode jdk = toolchains.findValue("jdk");
                                            if (jdk != null) {
                                                JsonNode version = jdk.findValue("version");
                                                if (version != null) {
                                                    Integer versionAsInt = parseJavaLevel(version.asText());
                                                    if (versionAsInt != null) {
                                                        versions.addRangeFrom(desc, versionAsInt);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    });
            // The ranges are taken after all poms are processed and before the try block closes
            // the cache.
            return versions.getRanges();
        }
    }

    @Nullable
    private static Integer parseJavaLevel(@Nullable String javaLevel) {
        // Absent values pass through as null so callers can skip them.
        if (javaLevel == null) {
            return null;
        }

        // Plain digit strings such as "17" are taken as the level directly.
        if (StringUtils.isNumeric(javaLevel)) {
            return Integer.parseInt(javaLevel);
        }

        try {
            // Text that is not a number at all, such as an unresolved placeholder, lands in the
            // catch and yields null.
            double versionAsDouble = Double.parseDouble(javaLevel);
            // Only values strictly between 1 and 2 use the old "1.x" scheme; anything else, such
            // as "11.0", yields null.
            if (versionAsDouble > 1 && versionAsDouble < 2) {
                double floor = Math.floor(versionAsDouble);
                // The fraction is scaled by 100, rounded, then integer-divided by 10: "1.8" gives
                // 80, then 8, and "1.5" gives 50, then 5.
                return (int) (Math.round(100 * (versionAsDouble - floor)) / 10);
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

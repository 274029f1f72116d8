/*
 * Works out which Java versions a Gradle build can use by collecting constraints from several
 * sources into one DetectedVersionConstraints. The sources are the Gradle version itself, then the
 * version catalog at gradle/libs.versions.toml, then the .gradle, .gradle.kts and
 * gradle.properties files found by walking the project tree. Build scripts are scanned with
 * regexes for source/target compatibility, Kotlin jvmTarget, toolchain JavaLanguageVersion,
 * --add-opens/--add-exports flags and Android Gradle Plugin versions. AGP versions are turned into
 * Java ranges through a second matrix. The collected constraints are written to the build log and
 * returned even if the walk stops on an I/O error.
 */
package io.moderne.cli.build.java;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import io.moderne.cli.Repository;
import io.moderne.cli.jdk.JavaVersionConstraint;
import io.moderne.cli.jdk.JavaVersionRange;
import io.moderne.cli.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.tree.Version;

@SuppressWarnings("RegExpRedundantEscape")
public class GradleJavaVersionDetector {

    /**
     * Matches sourceCompatibility or targetCompatibility with an optional '=' and quotes; the lazy
     * .*? skips text up to the first digits on the same line, since DOTALL is not set, so
     * JavaVersion.VERSION_1_8 yields group 1 "1_8" and '11' yields "11".
     */
    private static final Pattern SOURCE_COMPATIBILITY = Pattern.compile("(?:source|target)Compatibility\\s*=?\\s*['\"]?.*?(\\d+(?:[._][0-9]+)?)['\"]?");
    /**
     * Same shape for Kotlin jvmTarget, but a fractional part is only taken when it is 6, 7 or 8,
     * so "1.8" is captured whole and later reduced to 8, while "17" is captured as 17.
     */
    private static final Pattern JVM_TARGET = Pattern.compile("jvmTarget\\s*=?\\s*['\"]?.*?(\\d+(?:[._][678])?)['\"]?");
    /**
     * Captures only the first run of digits inside JavaLanguageVersion.of(...), e.g.
     * JavaLanguageVersion.of(17) gives "17".
     */
    private static final Pattern JAVA_LANGUAGE_VERSION = Pattern.compile("JavaLanguageVersion.of\\(['\"]?.*?(\\d+).*?['\"]?\\)");
    /**
     * Matches a plugins-block declaration such as id("com.android.application") version "8.1.0";
     * group 1 is the plugin id, group 2 the x.y.z version and group 3 an optional suffix like
     * -alpha01, which is used only in the description.
     */
    private static final Pattern AGP_PLUGIN_VERSION = Pattern.compile("id[(\\s+]['\"](com.android\\.\\w+)['\"]\\)?\\s+version\\s+['\"](\\d+\\.\\d+\\.\\d+)(-\\w+)?['\"]\\)?");
    /**
     * Matches a buildscript dependency such as classpath 'com.android.tools.build:gradle:7.2.1';
     * group 1 is the full coordinate, whose version after the last colon is cut out later, and
     * group 2 an optional suffix.
     */
    private static final Pattern AGP_CLASSPATH_VERSION = Pattern.compile("classpath[(\\s]['\"](com.android.tools.build:gradle:\\d+\\.\\d+\\.\\d+)(-\\w+)?['\"]\\)?");
    /**
     * Any occurrence of either flag implies Java 9 or later, the first release with the module
     * system these flags belong to.
     */
    private static final Pattern ADD_OPENS = Pattern.compile("--add-(opens|exports)");
    /**
     * Pairs Gradle versions, ordered by the TreeMap, with a Java range whose lower end is
     * unbounded and whose upper end is a Java major version, e.g. 7.3 pairs with at most 17 and
     * 8.8 with at most 22; each lambda ignores its argument.
     */
    private static final CompatibilityMatrix<Version> COMPATIBILITY_MATRIX = new CompatibilityMatrix<Version>(new TreeMap<Version, Function<Version, JavaVersionRange>>() {{
        put(new Version("4.3"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 9));
        put(new Version("4.7"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 10));
        put(new Version("5.0"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 11));
        put(new Version("5.4"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 12));
        put(new Version("6.0"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 13));
        put(new Version("6.3"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 14));
        put(new Version("6.7"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 15));
        put(new Version("7.0"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 16));
        put(new Version("7.3"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 17));
        put(new Version("7.5"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 18));
        put(new Version("7.6"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 19));
        put(new Version("8.3"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 20));
        put(new Version("8.5"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 21));
        put(new Version("8.8"), (v) -> JavaVersionRange.of(Integer.MIN_VALUE, 22));
    }});

    /**
     * Pairs Android Gradle Plugin versions with a lower bound and no upper limit: 3.3 with Java 8
     * or later, 7.0 with 11 or later and 8.0 with 17 or later.
     */
    private static final CompatibilityMatrix<Version> AGP_COMPATIBILITY_MATRIX = new CompatibilityMatrix<Version>(new TreeMap<Version, Function<Version, JavaVersionRange>>() {{
        put(new Version("3.3"), (v) -> JavaVersionRange.of(8, Integer.MAX_VALUE));
        put(new Version("7.0"), (v) -> JavaVersionRange.of(11, Integer.MAX_VALUE));
        put(new Version("8.0"), (v) -> JavaVersionRange.of(17, Integer.MAX_VALUE));
    }});

    /**
     * Plugin ids looked up in the catalog's plugin table; each one present with a version adds its
     * own constraint.
     */
    private static final List<String> AGP_PLUGIN_IDS = Arrays.asList(
            "com.android.application",
            "com.android.library",
            "com.android.feature",
            "com.android.dynamic-feature",
            "com.android.test"
    );

    /**
     * Describes the constraint as "Gradle version <v>" and takes its range from
     * COMPATIBILITY_MATRIX.
     */
    public static JavaVersionConstraint getGradleJavaVersionConstraint(Version gradleVersion) {
        return new JavaVersionConstraint("Gradle version " + gradleVersion, COMPATIBILITY_MATRIX.map(gradleVersion));
    }

    /**
     * Constraints reach the collector in a fixed order: the Gradle one, then the catalog ones,
     * then those found while walking; repository and buildLog may be null.
     */
    public static Collection<JavaVersionConstraint> getJavaVersionConstraints(Path gradleRoot, Version gradleVersion, @Nullable Repository repository, @Nullable Path buildLog) {
        DetectedVersionConstraints constraints = new DetectedVersionConstraints();
        constraints.add(getGradleJavaVersionConstraint(gradleVersion));

        // Check libs.versions.toml for version catalog information
        addCatalogJavaVersionConstraints(gradleRoot, buildLog, constraints);

        // Walk the build files and collect Java version hints
        try {
            // The walk also checks the root itself, so a root that is excluded or git-ignored
            // yields no file constraints.
            Files.walkFileTree(gradleRoot, new SimpleFileVisitor<Path>() {
                @Override
                public final FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (Repository.directoryExcludedByDefault(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Git-ignored directories are only skipped when a repository is given.
                    if (repository != null && repository.isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                @SuppressWarnings("NullableProblems")
                public final FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                    String fileName = file.getFileName().toString();
                    if (fileName.endsWith(".gradle") || fileName.endsWith(".gradle.kts")) {
                        Matcher compatibilityMatcher;
                        // Reads the whole file with the platform default charset.
                        String text = new String(Files.readAllBytes(file));
                        // Every match of each of the three patterns adds one constraint, so a
                        // script declaring both sourceCompatibility and targetCompatibility
                        // contributes two.
                        for (Pattern pattern : Arrays.asList(SOURCE_COMPATIBILITY, JVM_TARGET, JAVA_LANGUAGE_VERSION)) {
                            compatibilityMatcher = pattern.matcher(text);
                            while (compatibilityMatcher.find()) {
                                String version = compatibilityMatcher.group(1);
                                // Legacy 1.x spellings lose their prefix: "1.8" and "1_8" both
                                // become "8".
                                if (version.startsWith("1.") || version.startsWith("1_")) {
                                    version = version.substring(2);
                                }
                                // Keeps only the major part, so "11.0" becomes 11.
                                int fraction = version.replace('_', '.').indexOf('.');
                                if (fraction >= 0) {
                                    version = version.substring(0, fraction);
                                }
                                int earliestVersion = Integer.parseInt(version);
                                // The reduced major version is passed as the earliest Java version
                                // the sources need; the description pairs the relative file path
                                // with the full matched text.
                                constraints.source(String.format("%s: `%s`", getProjectFilePath(gradleRoot, file), compatibilityMatcher.group(0)), earliestVersion);
                            }
                        }
                        Matcher javaOpensMatcher = ADD_OPENS.matcher(text);
                        // Only the first flag in a file is reported, however many it holds.
                        if (javaOpensMatcher.find()) {
                            constraints.atLeast(String.format("%s: Use of `%s`", getProjectFilePath(gradleRoot, file), javaOpensMatcher.group(0)), 9);
                        }
                        // Check for AGP version constraints from new plugins block syntax
                        Matcher agpMatcher = AGP_PLUGIN_VERSION.matcher(text);
                        // Only the first plugins-block match is used, and the classpath form is
                        // tried only when there is none, so a build script gives at most one AGP
                        // constraint.
                        if (agpMatcher.find()) {
                            Version version = new Version(agpMatcher.group(2));
                            String suffix = Optional.ofNullable(agpMatcher.group(3)).orElse("");
                            constraints.add(new JavaVersionConstraint(String.format("%s: `%s` version %s%s", getProjectFilePath(gradleRoot, file), agpMatcher.group(1), version, suffix), AGP_COMPATIBILITY_MATRIX.map(version)));
                        } else {
                            // AGP classpath detection
                            Matcher agpClasspathMatcher = AGP_CLASSPATH_VERSION.matcher(text);
                            if (agpClasspathMatcher.find()) {
                                String fullClasspath = agpClasspathMatcher.group(1);
                                String suffix = Optional.ofNullable(agpClasspathMatcher.group(2)).orElse("");
                                // For com.android.tools.build:gradle:7.2.1 the text after the last
                                // colon gives Version 7.2.1.
                                Version version = new Version(fullClasspath.substring(fullClasspath.lastIndexOf(':') + 1));
                                constraints.add(new JavaVersionConstraint(String.format("%s: `%s%s`", getProjectFilePath(gradleRoot, file), fullClasspath, suffix), AGP_COMPATIBILITY_MATRIX.map(version)));
                            }
                        }
                    } else if ("gradle.properties".equals(fileName)) {
                        // Properties files are scanned only for module flags, e.g. an --add-opens
                        // inside org.gradle.jvmargs.
                        Matcher javaOpensMatcher = ADD_OPENS.matcher(new String(Files.readAllBytes(file)));
                        if (javaOpensMatcher.find()) {
                            constraints.atLeast(String.format("%s: Use of `%s`", getProjectFilePath(gradleRoot, file), javaOpensMatcher.group(0)), 9);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An I/O error ends the walk; constraints gathered before it are still logged and
            // returned.
            LogUtils.logWarning(buildLog, String.format("An error was encountered while detecting JDK version constraints under %s: %s",
                    gradleRoot, e.getMessage()));
        }

        constraints.writeConstraintsToLog(buildLog);
        return constraints.getConstraints();
    }

    /**
     * Adds Java version constraints from libs.versions.toml
     *
     * @param gradleRoot The root directory of the Gradle project
     * @param buildLog   The build log
     * @param constraints The constraint collector
     */
    private static void addCatalogJavaVersionConstraints(Path gradleRoot, Path buildLog, DetectedVersionConstraints constraints) {
        // Only gradle/libs.versions.toml directly under the root is read.
        Path versionCatalogPath = gradleRoot.resolve("gradle").resolve("libs.versions.toml");
        // A missing or unparseable file yields an empty catalog, which adds no constraints.
        LibsVersionsCatalog catalog = parseLibsVersionsToml(versionCatalogPath, buildLog);

        // Extract versions from plugins
        Map<String, String> pluginVersions = catalog.getPluginVersions();
        for (String pluginId : AGP_PLUGIN_IDS) {
            if (pluginVersions.containsKey(pluginId)) {
                Version version = new Version(pluginVersions.get(pluginId));
                constraints.add(new JavaVersionConstraint(
                        String.format("%s: `%s` version %s", getProjectFilePath(gradleRoot, versionCatalogPath), pluginId, version),
                        AGP_COMPATIBILITY_MATRIX.map(version)
                ));
            }
        }

        // Extract AGP version directly from library definitions
        Map<String, String> libraryVersions = catalog.getLibraryVersions();
        // Library versions are keyed by group:name, so this key finds the AGP artifact whether it
        // is declared by module, by group and name, or as a string.
        String agpLibraryKey = "com.android.tools.build:gradle";
        if (libraryVersions.containsKey(agpLibraryKey)) {
            Version version = new Version(libraryVersions.get(agpLibraryKey));
            constraints.add(new JavaVersionConstraint(
                    String.format("%s: `%s` version %s", getProjectFilePath(gradleRoot, versionCatalogPath), agpLibraryKey, version),
                    AGP_COMPATIBILITY_MATRIX.map(version)
            ));
        }
    }

    /**
     * Parses a libs.versions.toml file
     */
    private static LibsVersionsCatalog parseLibsVersionsToml(Path tomlPath, Path buildLog) {
        if (Files.exists(tomlPath)) {
            TomlMapper mapper = new TomlMapper();
            // Ignoring unknown properties lets top-level tables other than versions, libraries and
            // plugins, such as bundles, be skipped instead of failing the parse.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                return mapper.readValue(tomlPath.toFile(), LibsVersionsCatalog.class);
            } catch (Exception e) {
                LogUtils.logWarning(buildLog, String.format("Failed to parse %s for JDK version constraints detection: %s", tomlPath, e.getMessage()));
            }
        }
        return new LibsVersionsCatalog();
    }

    private static String getProjectFilePath(Path gradleRoot, Path buildFilePath) {
        // Removes the root prefix by text replacement: root /repo and file /repo/app/build.gradle
        // give app/build.gradle, while a path outside the root is returned whole.
        return buildFilePath.toString().replace(gradleRoot + File.separator, "");
    }
}

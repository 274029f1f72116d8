/*
 * Walks a directory tree and reports the highest Java version declared in Gradle build scripts.
 * Each .gradle or .gradle.kts file is read whole, and any file with a Java or Kotlin toolchain
 * block is skipped. The remaining files are scanned with the compatibility and jvmTarget patterns.
 * Every match is normalised and folded into a shared running maximum, which stays null when
 * nothing matched.
 */
package io.moderne.cli.build.javaversion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorlerio.internal.lang.Nullable;

public final class JavaVersionDetector {
    /**
     * Captures the trailing number of a sourceCompatibility or targetCompatibility setting; the
     * lazy prefix lets "JavaVersion.VERSION_1_8" yield "1_8" and "'11'" yield "11".
     */
    private static final Pattern sourceCompatibilityPattern = Pattern
            .compile("(?:source|target)Compatibility\\s*=?\\s*['\"]?.*?(\\d+(?:[._][678])?)['\"]?");

    private static final Pattern jvmTargetPattern = Pattern
            .compile("jvmTarget\\s*=?\\s*['\"]?.*?(\\d+(?:[._][678])?)['\"]?");

    /**
     * DOTALL lets the toolchain block start on a later line than the java block that contains it.
     */
    private static final Pattern javaToolchainPattern = Pattern.compile("java\\s*\\{.*toolchain\\s*\\{", Pattern.DOTALL);

    private static final Pattern kotlinToolchainPattern = Pattern.compile("kotlin\\s*\\{.*jvmToolchain\\s*\\{",
            Pattern.DOTALL);

    /**
     * Detect Java version from build.gradle(.kts) files in the given root
     * directory. Uses source/target compatibility and jvmTarget (1.6 to 1.8 map to Java 8).
     *
     * @param projectRoot Root directory of the repository
     * @return Max java version found in all build.gradle files, or null if none was found
     */
    @Nullable
    public Integer detectJavaVersion(Path projectRoot) {
        // Holds the running maximum, because the anonymous visitor can only reach effectively
        // final locals.
        AtomicReference<Integer> versions = new AtomicReference<>();
        try {
            Files.walkFileTree(projectRoot, new SimpleFileVisitor<Path>() {
                @SuppressWarnings("NullableProblems")
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.toFile().getName().endsWith(".gradle") || file.toFile().getName().endsWith(".gradle.kts")) {
                        // Parse out the java version defined in the source/targetCompatibility or jvmTarget settings.
                        // Files that specify a toolchain are skipped.
                        try {
                            String buildFileContent = new String(Files.readAllBytes(file));
                            // A toolchain anywhere in a file skips the whole file, including any
                            // compatibility settings it also has.
                            if (javaToolchainPattern.matcher(buildFileContent).find() ||
                                kotlinToolchainPattern.matcher(buildFileContent).find()) {
                                return FileVisitResult.CONTINUE;
                            }
                            for (Pattern pattern : Arrays.asList(sourceCompatibilityPattern, jvmTargetPattern)) {
                                Matcher matcher = pattern.matcher(buildFileContent);
                                while (matcher.find()) {
                                    String version = matcher.group(1);
                                    // The 1.x forms from 1.6 to 1.8 all count as 8, so "1.7"
                                    // becomes 8 instead of reaching parseInt with a dot or
                                    // underscore in it.
                                    if (version.equals("1.8") || version.equals("1_8") ||
                                        version.equals("1.7") || version.equals("1_7") ||
                                        version.equals("1.6") || version.equals("1_6")) {
                                        version = "8";
                                    }
                                    int numericVersion = Integer.parseInt(version);
                                    // Matches are folded in order: files with "1.8" and "11" give
                                    // 8, then max(8, 11) = 11.
                                    versions.getAndUpdate(prev -> prev == null ? numericVersion :
                                            Math.max(prev, numericVersion));
                                }
                            }
                        } catch (IOException e) {
                            // UncheckedIOException is not an IOException, so a read failure
                            // escapes the catch around the walk and propagates to the caller.
                            throw new UncheckedIOException(e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
        }

        // Null when no build file matched; an IOException from the walk itself is swallowed, and
        // whatever maximum had been gathered is returned.
        return versions.get();
    }
}

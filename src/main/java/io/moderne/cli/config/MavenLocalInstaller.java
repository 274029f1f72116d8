/*
 * Builds JARs of the CLI's bundled subprojects. Each JAR goes either into the local Maven
 * repository with a POM, or into the directory from ConfigurationDirectory.dotModerne() as a
 * runnable JAR. When the classpath carries META-INF/<project>/manifest.txt, the JAR is assembled
 * by concatenating the library JARs that manifest lists. Otherwise installToMavenLocal assembles
 * it from IntelliJ and Gradle build output under the working directory plus matching classpath
 * JARs. Entries pass through a shared set of names, so the first source to supply a name wins. A
 * static set of processed targets limits each target to one build per JVM run.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.PathUtils;
import org.dorlerio.maven.MavenSettings;

public class MavenLocalInstaller {
    /**
     * Target paths that have already been handled during this run.
     */
    private static final HashSet<Path> processedPaths = new HashSet<>();

    /**
     * Returns the coordinates io.moderne:<project>:<cli version> whether or not anything was
     * written. A non-null mavenSettings is parsed for a local repository override.
     * expectedResources only matter on the development path, where any name not produced from
     * <project>/src/main/resources aborts the install.
     */
    @SneakyThrows
    public static String installToMavenLocal(String projectName, @Nullable Path mavenSettings, String... expectedResources) {
        // Resolving also creates the io/moderne/<project>/<version> directory in the repository,
        // even if nothing is written later.
        Path path = resolveMavenArtifactPath(projectName, projectName + "-" + Versions.getCliVersion() + ".jar", mavenSettings);
        boolean snapshot = Versions.getCliVersion().contains("SNAPSHOT");

        // processedPaths.add runs first and records the path unconditionally, so a second call in
        // the same run never rebuilds. A released version is built only when the JAR is absent; a
        // version containing SNAPSHOT is rebuilt on the first call of each run.
        if (processedPaths.add(path) && (!Files.exists(path) || snapshot)) {
            ClassLoader classLoader = ConfigurationDirectory.class.getClassLoader();
            // Both streams are opened only to test whether the packaged META-INF resources exist;
            // their contents are not read here.
            try (InputStream manifest = classLoader.getResourceAsStream(
                    String.format("META-INF/%s/manifest.txt", projectName));
                 InputStream pom = classLoader.getResourceAsStream(
                    String.format("META-INF/%s/pom.xml", projectName))
            ) {
                if (manifest != null && pom != null) {
                    // The JAR is written to a temporary file and moved over the target afterwards,
                    // so a failed assembly leaves any earlier JAR in place.
                    Path tempPath = Files.createTempFile(projectName, ".jar");
                    writeProjectJar(projectName, tempPath, null);
                    Files.move(tempPath, path, StandardCopyOption.REPLACE_EXISTING);
                    // writeProjectJar puts the POM beside the temporary JAR under the same name
                    // ending in .pom, so it moves alongside to the matching repository name.
                    Files.move(toPomPath(tempPath), toPomPath(path), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    // Development fallback: the resources are not packaged, so the JAR is
                    // assembled directly at the repository path from build output found relative
                    // to the working directory.
                    Path jarPath = resolveMavenArtifactPath(
                            projectName,
                            projectName + "-" + Versions.getCliVersion() + ".jar",
                            mavenSettings);
                    try (OutputStream file = Files.newOutputStream(jarPath);
                         JarOutputStream jarOutputStream = new JarOutputStream(file)) {
                        // Names already written to the JAR. Every add step below shares this set,
                        // so a later source cannot overwrite an entry from an earlier one, and the
                        // call order becomes a precedence order.
                        HashSet<String> jarEntries = new HashSet<>();

                        Set<String> expectedResourcesSet = new HashSet<>(Arrays.asList(expectedResources));

                        // Project classes come first, then the three core modules, so their
                        // entries take precedence over same-named entries in the dependency JARs
                        // added later.
                        addProjectClasses(projectName, jarOutputStream, jarEntries);
                        addProjectClasses("core/core", jarOutputStream, jarEntries);
                        addProjectClasses("core/parsing", jarOutputStream, jarEntries);
                        addProjectClasses("core/metrics", jarOutputStream, jarEntries);
                        try (Stream<Path> files = Files.walk(Paths.get(projectName, "src", "main", "resources"))) {
                            // Only resources newly written by this walk are subtracted, which
                            // leaves in the set the expected names that were not produced here.
                            expectedResourcesSet.removeAll(addResourceFiles(jarOutputStream, Paths.get(projectName, "src", "main", "resources"), files, jarEntries));
                        }

                        addDependencyJars(jarOutputStream, "moderne-ast-write", jarEntries);
                        addDependencyJars(jarOutputStream, "lz4", jarEntries);
                        addDependencyJars(jarOutputStream, "xz", jarEntries);
                        addDependencyJars(jarOutputStream, "zstd", jarEntries);
                        addDependencyJars(jarOutputStream, "h2-mvstore", jarEntries);
                        // Each build-tool plugin project also needs its own plugin JAR from the
                        // classpath.
                        if(projectName.equals("modmaven")) {
                            addDependencyJars(jarOutputStream, "rewrite-maven-plugin", jarEntries);
                        } else if(projectName.equals("modgradle")) {
                            addDependencyJars(jarOutputStream, "plugin", jarEntries);
                        }

                        if (!expectedResourcesSet.isEmpty()) {
                            throw new CommandException("Expected resources not found: " + expectedResourcesSet, "If developing the CLI, run `./gradlew processResources`");
                        }

                        // The POM comes from the mod module's resources, not from the project's
                        // own directory.
                        Path producerPomPath = Paths.get("mod", "src", "main", "resources", "META-INF", projectName, "pom.xml");
                        if (!Files.exists(producerPomPath)) {
                            throw new CommandException("Expected to find a pom.xml file at " + producerPomPath, "If developing the CLI, run `./gradlew processResources`");
                        }

                        Path pomArtifactPath = resolveMavenArtifactPath(
                                projectName,
                                projectName + "-" + Versions.getCliVersion() + ".pom",
                                mavenSettings);
                        Files.copy(producerPomPath, pomArtifactPath, StandardCopyOption.REPLACE_EXISTING);
                        // Drop provided-scope lines from the copied POM
                        Files.write(pomArtifactPath, Files.readAllLines(pomArtifactPath).stream()
                                .filter(l -> !l.contains("<scope>provided</scope>"))
                                .collect(Collectors.joining("\n"))
                                .getBytes());
                    } catch (IOException e) {
                        throw new CommandException("Unable to assemble a JAR file for " + jarPath, e);
                    }
                }
            } catch (IOException e) {
                throw new CommandException("Unable to extract " + projectName + " to Maven local.", e);
            }
        }

        return "io.moderne:" + projectName + ":" + Versions.getCliVersion();
    }

    /**
     * Builds the executable modjava JAR and returns its path. Unlike installToMavenLocal it has no
     * development fallback: it fails with IllegalStateException when META-INF/modjava/manifest.txt
     * is not on the classpath.
     */
    @SneakyThrows
    public static Path buildModJava() {
        String artifactId = "modjava";
        Path jarPath = ConfigurationDirectory.dotModerne().resolve(artifactId + "-" + Versions.getCliVersion() + ".jar");
        boolean snapshot = Versions.getCliVersion().contains("SNAPSHOT");

        // Follows the same once-per-run and release/snapshot rule as installToMavenLocal, using
        // the same processedPaths set.
        if (processedPaths.add(jarPath) && (!Files.exists(jarPath) || snapshot)) {
            ClassLoader classLoader = ConfigurationDirectory.class.getClassLoader();
            String manifestPath = String.format("META-INF/%s/manifest.txt", artifactId);
            try (InputStream manifest = classLoader.getResourceAsStream(manifestPath)) {
                if (manifest == null) {
                    throw new IllegalStateException(manifestPath + " does not exist.");
                }

                // The Main-Class attribute makes the JAR runnable with java -jar. The
                // JarOutputStream constructor writes this manifest ahead of all copied entries.
                Manifest jarManifest = new Manifest();
                jarManifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                jarManifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "Moderne CLI (Java)");
                jarManifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, Versions.getCliVersion());
                jarManifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "io.moderne.cli.modjava.commands.ModJava");

                Path tempPath = Files.createTempFile(artifactId, ".jar");
                writeProjectJar(artifactId, tempPath, jarManifest);
                Files.move(tempPath, jarPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CommandException("Unable to extract " + artifactId + " to " + jarPath, e);
            }
        }
        return jarPath;
    }

    /**
     * Locates META-INF/<project>/manifest.txt through the class loader and passes its grandparent,
     * the META-INF directory, to writeJarFromMetaInf. Callers check that the resource exists
     * first; otherwise requireNonNull would throw.
     */
    @SneakyThrows
    private static void writeProjectJar(String projectName, Path path, @Nullable Manifest manifest) {
        try {
            String metaInfPath = String.format("META-INF/%s/manifest.txt", projectName);
            URI uri = Objects.requireNonNull(ConfigurationDirectory.class.getClassLoader()
                    .getResource(metaInfPath)).toURI();
            // Resources on disk, as on an exploded classpath, can be walked as ordinary paths;
            // resources inside a JAR need a zip FileSystem.
            if ("file".equals(uri.getScheme())) {
                writeJarFromMetaInf(projectName, Paths.get(uri).getParent().getParent(), path, manifest);
            } else {
                // Create a new FileSystem instance to inspect the contents of "META-INF" because files located in a
                // JAR can't be inspected as files.
                FileSystem fileSystem;
                // Reuses a FileSystem already open for this JAR URI and opens one otherwise.
                // Either way, the try-with-resources below closes it when done.
                try {
                    fileSystem = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap(), null);
                }
                try (FileSystem fs = fileSystem) {
                    writeJarFromMetaInf(projectName, fs.getPath("/" + metaInfPath).getParent().getParent(), path, manifest);
                }
            }
        } catch (URISyntaxException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each line of META-INF/<project>/manifest.txt names a JAR under META-INF/lib. Their entries
     * are concatenated into the output in the listed order. A META-INF/<project>/pom.xml, when
     * present, is copied next to the output with the .pom extension.
     */
    @SneakyThrows
    private static void writeJarFromMetaInf(String projectName, Path metaInfDirectory, Path path, @Nullable Manifest manifest) {
        // Entry names already written, shared across all listed JARs so that the first JAR to
        // supply a name wins.
        HashSet<String> obfuscatedJars = new HashSet<>();

        try (OutputStream file = Files.newOutputStream(path);
             JarOutputStream jarOutputStream = manifest == null ? new JarOutputStream(file) : new JarOutputStream(file, manifest)) {
            Path manifestFile = metaInfDirectory.resolve(projectName + "/manifest.txt");
            Path libDirectory = metaInfDirectory.resolve("lib");
            for (String jarFile : Files.readAllLines(manifestFile)) {
                copyJarEntries(libDirectory.resolve(jarFile), jarOutputStream, obfuscatedJars);
            }
            Path producerPomPath = metaInfDirectory.resolve(projectName + "/pom.xml");
            if (Files.exists(producerPomPath)) {
                Files.copy(producerPomPath, toPomPath(path), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new CommandException("Unable to assemble a JAR file for " + path, e);
        }
    }

    // Same file name with the extension replaced by ".pom"
    private static Path toPomPath(Path path) {
        String filename = path.getFileName().toString();
        // Only the last extension is replaced: mod-x.jar becomes mod-x.pom in the same directory.
        // A name without a dot makes lastIndexOf return -1, and substring then throws.
        return path.resolveSibling(filename.substring(0, filename.lastIndexOf('.')) + ".pom");
    }

    /**
     * Adds every file under <project>/out/production/classes, relative to the working directory,
     * as an entry named by its relative path. modgradle also takes its Gradle-processed resources
     * from build/resources/main. A missing directory aborts with a CommandException instead of
     * producing a partial JAR.
     */
    @SneakyThrows
    private static void addProjectClasses(String projectName, JarOutputStream jarOutputStream, HashSet<String> jarEntries) {
        Path classesDirectory = Paths.get(projectName, "out", "production", "classes");
        if (!Files.exists(classesDirectory)) {
            throw new CommandException("Classes directory \"" + classesDirectory + "\" does not exist. Run an IntelliJ build and ensure that the working directory is set to the moderne-cli repository.");
        }

        try (Stream<Path> files = Files.walk(classesDirectory)) {
            addResourceFiles(jarOutputStream, classesDirectory, files, jarEntries);
        }

        if(projectName.equals("modgradle")) {
            Path resources = Paths.get(projectName, "build", "resources", "main");
            if(!Files.exists(resources)) {
                throw new CommandException("Run a Gradle build of " + "modgradle");
            }
            try (Stream<Path> files = Files.walk(resources)) {
                addResourceFiles(jarOutputStream, resources, files, jarEntries);
            }
        }
    }

    /**
     * Copies the entries of classpath JARs whose names start with the given prefix into the output.
     */
    private static void addDependencyJars(JarOutputStream jarOutputStream, String jarNamePrefix, HashSet<String> jarEntries) {
        ClassLoader loader = MavenLocalInstaller.class.getClassLoader();

        // On Java 9 and later the application class loader is not a URLClassLoader, so the
        // java.class.path property is read instead.
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) loader).getURLs()) {
                try {
                    Path jarPath = Paths.get(url.toURI());
                    // This is a prefix test: "xz" picks up a file named xz-<version>.jar, but also
                    // any other file whose name starts with xz. Names with the excluded suffix are
                    // skipped.
                    if (jarPath.toFile().getName().startsWith(jarNamePrefix)
                            && !jarPath.toFile().getName().endsWith("-obfuscated.jar")) {
                        copyJarEntries(jarPath, jarOutputStream, jarEntries);
                    }
                } catch (URISyntaxException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            String cp = System.getProperty("java.class.path");
            String[] classpathEntries = cp.split(File.pathSeparator);
            for (String classpath : classpathEntries) {
                Path jarPath = Paths.get(classpath);
                if (jarPath.toFile().getName().startsWith(jarNamePrefix)
                        && !jarPath.toFile().getName().endsWith("-obfuscated.jar")) {
                    copyJarEntries(jarPath, jarOutputStream, jarEntries);
                }
            }
        }
    }

    /**
     * Streams every entry of one JAR into the output unless its name is already in copiedEntries.
     * The name is recorded before filtering, so a skipped module-info.class or META-INF/versions/
     * entry also blocks that name from later JARs.
     */
    @SneakyThrows
    private static void copyJarEntries(Path jarPath, JarOutputStream jarOutputStream, Set<String> copiedEntries) {
        try (JarInputStream dependencyJar = new JarInputStream(Files.newInputStream(jarPath))) {
            JarEntry dependencyJarEntry;
            while ((dependencyJarEntry = dependencyJar.getNextJarEntry()) != null) {
                if (copiedEntries.add(dependencyJarEntry.getName())) {
                    // Directory entries carry no data, so they are opened and closed immediately.
                    if (dependencyJarEntry.isDirectory()) {
                        jarOutputStream.putNextEntry(dependencyJarEntry);
                        jarOutputStream.closeEntry();
                    } else if (!dependencyJarEntry.getName().endsWith("module-info.class") &&
                            !dependencyJarEntry.getName().startsWith("META-INF/versions/")) {
                        // module-info.class files and multi-release entries under
                        // META-INF/versions/ are dropped, so no copied JAR contributes a module
                        // descriptor to the merged JAR.
                        jarOutputStream.putNextEntry(dependencyJarEntry);
                        IOUtils.copy(dependencyJar, jarOutputStream);
                        jarOutputStream.closeEntry();
                    }
                }
            }
        }
    }

    /**
     * Writes each regular file from the walk as an entry named by its path relative to basePath,
     * with forward slashes. For example, basePath mod/src/main/resources and file
     * mod/src/main/resources/META-INF/x/pom.xml give META-INF/x/pom.xml. Returns only the names
     * this call added.
     */
    private static Set<String> addResourceFiles(JarOutputStream jarOutputStream, Path basePath, Stream<Path> files, Set<String> jarEntries) {
        Set<String> added = new HashSet<>();
        files.forEach(file -> {
            if (file.toFile().isFile()) {
                try {
                    String resourcePath = PathUtils.separatorsToUnix(basePath.relativize(file).toString());
                    if (jarEntries.add(resourcePath)) {
                        added.add(resourcePath);
                        jarOutputStream.putNextEntry(new JarEntry(resourcePath));
                        Files.copy(file, jarOutputStream);
                        jarOutputStream.closeEntry();
                    }
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so the IOException is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        });
        return added;
    }

    /**
     * Takes the local repository from the given settings file, or from the settings found on disk
     * when none is given, and falls back to ~/.m2/repository when neither names one. Returns
     * <repo>/io/moderne/<project>/<cli version>/<filename> and creates the directories on the way.
     * Settings are reparsed on every call.
     */
    private static Path resolveMavenArtifactPath(String projectName, String filename, @Nullable Path mavenSettingsFile) {
        MavenSettings settings;
        if (mavenSettingsFile != null) {
            settings = MavenSettings.parse(mavenSettingsFile, new InMemoryExecutionContext());
        } else {
            settings = MavenSettings.readMavenSettingsFromDisk(new InMemoryExecutionContext());
        }

        String localMavenRepository = System.getProperty("user.home") + "/.m2/repository";
        if (settings != null && settings.getLocalRepository() != null) {
            localMavenRepository = settings.getLocalRepository();
        }

        Path m2 = Paths.get(localMavenRepository);
        FileUtils.createDirectoriesIfNotExists(m2);

        Path modInMavenRepository = m2.resolve(Paths.get("io", "moderne", projectName, Versions.getCliVersion()));
        FileUtils.createDirectoriesIfNotExists(modInMavenRepository);

        return modInMavenRepository.resolve(filename);
    }
}

/*
 * Finds the Java runtimes on this machine, records how each was found, and picks one for a
 * repository or for a set of version constraints. `installed` fills a static cache once, from
 * user-configured paths, the `java` on the PATH, the `java.home` property, OS-specific
 * directories, SDKMAN candidates, Gradle toolchains, the `.jdks` folder under the user home and
 * `jdk*` environment variables. Every candidate directory goes through `javaHome`, which runs that
 * `java` binary and parses the system properties it prints. Within each source, runtimes are
 * ordered by major version and product; all JREs are then moved behind the JDKs.
 * `configuredJavaRuntime` matches a configured name against `getNames`, while `selectJavaHome`
 * intersects version constraints with the installed major versions.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Repository;
import io.moderne.cli.version.NoMatchingVersionException;
import io.moderne.cli.version.VersionConstraint;
import io.moderne.cli.version.VersionRange;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

/**
 * A Java runtime (JDK or JRE) detected on this machine.
 */
@Value
public class JavaRuntime {
    /**
     * Added to every `selectJavaHome` call as a preferred constraint listing the major versions it
     * accepts.
     */
    private static final VersionConstraint LTS = new VersionConstraint("Java LTS",
            VersionRange.anyOf(Arrays.asList(6, 7, 8, 11, 17, 21)))
            .preferred(true);

    /**
     * Process-wide cache filled by the first `installed` call and returned as the live list, so a
     * change a caller makes to the returned list also changes what later callers see.
     */
    private static final List<JavaRuntime> INSTALLED = new ArrayList<>();

    /**
     * Inferred from the `java.vm.vendor` property in `fromCmd`; it stays `Unknown` when the vendor
     * is absent or not recognised.
     */
    Product product;
    /**
     * Records which discovery route produced this runtime; `execJava` treats `Tool.Path`
     * differently.
     */
    Tool tool;
    /**
     * Whether the provided runtime is a JRE or a JDK.
     */
    boolean jdk;
    /**
     * The `java` executable; when it came from a bare command name, `fromCmd` rebuilds it as
     * `<javaHome>/bin/java`.
     */
    Path java;
    /**
     * Null only when no home was passed in and the runtime reported no `java.home` property.
     */
    @Nullable
    Path javaHome;
    /**
     * The raw `java.version` property, e.g. `1.8.0_392` or `17.0.9`; names and the major version
     * are both derived from it.
     */
    String version;

    /**
     * Builds a shell for running this runtime in the given directory, with the AWT headless
     * property always set to true.
     */
    public ExecShell execJava(Path executionDirectory) {
        // Runtimes found through the PATH hand the executable to `ExecShell` as a string; all
        // others use the `Path` overload.
        if (tool == Tool.Path) {
            return new ExecShell(java.toString(), executionDirectory, null)
                    .arg("-Djava.awt.headless", "true");
        }
        return new ExecShell(java, executionDirectory, null)
                .arg("-Djava.awt.headless", "true");
    }

    /**
     * Any of these names can be used to select this JDK.
     *
     * @return All the names a user can use to specifically configure this JDK for use.
     */
    public List<String> getNames() {
        // The first entry, full version plus product suffix, is the one `selectJavaHome` prints.
        // For `17.0.9` from a `tem` product the list starts `17.0.9-tem`, `17-tem`, `tem`, `17`.
        List<String> names = new ArrayList<>(Arrays.asList(
                version + "-" + product.getSuffix(),
                getMajorVersion() + "-" + product.getSuffix(),
                product.getSuffix(),
                Integer.toString(getMajorVersion())
        ));

        // Adds each growing prefix of the dotted version, so `17.0.9` adds `17`, `17.0` and
        // `17.0.9`; the first prefix repeats the major-version entry, which leaves a duplicate in
        // the list.
        StringJoiner displayVersion = new StringJoiner(".");
        for (String part : version.split("\\.")) {
            displayVersion.add(part);
            names.add(displayVersion.toString());
        }

        return names;
    }

    /**
     * Legacy versions use the `1.x` scheme, so `1.8.0_392` maps to 8 rather than 1; newer versions
     * take the number before the first dot, e.g. `21.0.2` gives 21.
     */
    public int getMajorVersion() {
        if (version.startsWith("1.8")) {
            return 8;
        } else if (version.startsWith("1.7")) {
            return 7;
        } else if (version.startsWith("1.6")) {
            return 6;
        }
        try {
            // Throws `NumberFormatException` when the first dot-separated part is not a plain
            // integer.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            // For versions like 9-ea
            if (version.matches(".+-\\w+")) {
                // A version such as `9-ea` has no dot, so the whole string fails to parse;
                // splitting on the dash yields 9. Any other unparseable version rethrows the
                // original exception.
                return Integer.parseInt(version.split("-")[0]);
            }
            throw e;
        }
    }

    /**
     * Returns empty when the repository has no JDK selected or the selection is `auto`; otherwise
     * it must resolve to an installed runtime or a `CommandException` is thrown.
     */
    public static Optional<JavaRuntime> configuredJavaRuntime(Repository repository) {
        String selected = BuildPartitionConfig.getInstance().selectedJdk().forRepository(repository);
        if (StringUtils.isBlank(selected) || "auto".equals(selected)) {
            return Optional.empty();
        }
        // Takes the first installed runtime with a matching name, so with two `17` runtimes the
        // cache order decides: JDKs before JREs, then source order, then descending major version
        // within one source.
        Optional<JavaRuntime> master = installed(repository).stream()
                .filter(j -> j.getNames().contains(selected))
                .findFirst();
        if (!master.isPresent()) {
            throw new CommandException(String.format("Could not find a version of Java that matched the selected JDK `%s`", selected),
                    "Install a JDK satisfying the requirements of the repository.",
                    "List detected and configured JDKs through `mod config java jdk list`",
                    "Configure a JDK for use through `mod config java jdk edit`");
        }
        return master;
    }

    /**
     * Selects an installed runtime with a major version between 8 and 21.
     * Unlike it sounds, this does not specifically select a vendor-provided JDK.
     *
     * @param progressBar A progress bar to write output messages to.
     * @param repository  A repository to select a relevant JDK from if multiple are appropriate
     * @param projectDir  The project requiring a JDK, to print details with the progress bar
     * @return A JavaRuntime that meets the version constraints.
     */
    public static JavaRuntime selectModJavaHome(
            ProgressBar progressBar,
            @Nullable Repository repository,
            @Nullable Path projectDir) {
        // Delegates with a single constraint named `modjava` spanning majors 8 to 21; the
        // installed-version and LTS constraints are added inside `selectJavaHome`.
        return selectJavaHome(
                Collections.singletonList(new VersionConstraint("modjava", VersionRange.between(8, 21))),
                progressBar,
                repository,
                projectDir
        );
    }

    /**
     * Any `NoMatchingVersionException` raised here, including those from
     * `VersionConstraint.satisfyingVersions`, is rethrown as a `CommandException` carrying install
     * and configuration hints. The progress bar is optional; without it nothing is printed.
     */
    public static JavaRuntime selectJavaHome(
            Collection<VersionConstraint> versionConstraints,
            @Nullable ProgressBar progressBar,
            @Nullable Repository repository,
            @Nullable Path projectDir) {
        try {
            if (progressBar != null) {
                progressBar.setExtraMessage("Checking for a compatible version of Java");
            }
            // May trigger discovery, which runs an external `java` process for every candidate
            // directory, so the first call can be slow.
            List<JavaRuntime> installed = installed(repository);
            if (installed.isEmpty()) {
                throw new NoMatchingVersionException("No JVMs are installed");
            }

            // Copied so that adding the internal constraints never changes the caller's
            // collection.
            List<VersionConstraint> constraints = new ArrayList<>(versionConstraints);

            // Only major versions that are actually installed can be selected
            constraints.add(new VersionConstraint("Installed JVMs", VersionRange.anyOf(installed.stream()
                    .map(JavaRuntime::getMajorVersion)
                    .collect(Collectors.toList())
            )));

            // The LTS constraint goes last, after the installed-versions constraint.
            constraints.add(LTS);

            // Uses the last element of the versions that every constraint accepts. Installed
            // majors 8, 17 and 22 under the `modjava` range leave 8 and 17, and the last of those
            // is taken.
            int selectedVersion = VersionConstraint.satisfyingVersions(constraints).last();
            // Returns the first cached runtime with that major, so a JDK of that major wins over a
            // JRE of the same major.
            for (JavaRuntime javaRuntime : installed) {
                if (javaRuntime.getMajorVersion() == selectedVersion) {
                    if (progressBar != null) {
                        String jvmName = javaRuntime.getNames().get(0);
                        String message;
                        if (repository != null && projectDir != null) {
                            // Shown relative to the repository root's parent, so the repository
                            // folder name is included: root `/w/repo` and project `/w/repo/api`
                            // print `repo/api`.
                            Path displayProject = repository.getRootDir()
                                    .getParent()
                                    .relativize(projectDir);
                            message = String.format("Selected the %s JDK for %s", jvmName, displayProject);
                        } else {
                            message = String.format("Selected the %s JDK", jvmName);
                        }
                        progressBar.intermediateResult(message);
                    }
                    return javaRuntime;
                }
            }
            // Reached only when no installed runtime has the chosen major; the catch below
            // converts this into the user-facing error.
            throw new NoMatchingVersionException("If a JVM version is selected, it must be installed");
        } catch (NoMatchingVersionException e) {
            throw new CommandException("Could not find a version of Java that met the requirements of the repository",
                    e,
                    "Install a JDK satisfying the requirements of the repository.",
                    "List detected and configured JDKs through `mod config java jdk list`",
                    "Configure a JDK for use through `mod config java jdk edit`");
        }
    }

    /**
     * The repository only affects the user-configured paths read on the first call; once the cache
     * is filled, later calls return it unchanged whatever repository they pass. A runtime
     * reachable through several sources appears once per source.
     */
    public static List<JavaRuntime> installed(@Nullable Repository repository) {
        // Detected runtimes are cached after the first call
        if (INSTALLED.isEmpty()) {
            // User-configured runtimes are added first, so among JDKs of the same major they are
            // matched and selected ahead of discovered ones.
            addJdks(configuredJdks(repository));
            // Added without sorting; the PATH runtime is always flagged as a JRE because no
            // `javac` path is checked for it, so it moves behind the JDKs below.
            pathJava().ifPresent(INSTALLED::add);
            javaHome().ifPresent(INSTALLED::add);
            addJdks(osxLibraryJava());
            addJdks(linuxJava());
            addJdks(windowsJava());
            addJdks(sdkman());
            addJdks(homebrewSdkman());
            addJdks(gradleToolchains());
            addJdks(intellijJdkTools());
            addJdks(alternateEnvironmentVariables());

            // Reorder JDKs over JREs
            List<JavaRuntime> jres = new ArrayList<>();
            // Collected first and moved afterwards, because removing from `INSTALLED` while
            // iterating it would throw `ConcurrentModificationException`.
            for (JavaRuntime runtime : INSTALLED) {
                if (!runtime.isJdk()) {
                    jres.add(runtime);
                }
            }
            INSTALLED.removeAll(jres);
            // Remove-then-append keeps each group's relative order: JDKs stay in discovery order
            // at the front and JREs follow in theirs.
            INSTALLED.addAll(jres);
        }
        return INSTALLED;
    }

    private static void addJdks(List<JavaRuntime> jdks) {
        // Copied because callers may pass immutable lists such as `Collections.emptyList()`, which
        // cannot be sorted in place.
        List<JavaRuntime> toSort = new ArrayList<>(jdks);
        // Prioritize highest versions and lowest ordinal products first
        toSort.sort(Comparator
                .comparing(JavaRuntime::getMajorVersion)
                .reversed()
                .thenComparing(it -> it.getProduct().ordinal()));
        INSTALLED.addAll(toSort);
    }

    /**
     * Runs the bare `java` command name, so the runtime found is whichever the shell resolves;
     * `fromCmd` then locates the executable through the reported `java.home`.
     */
    static Optional<JavaRuntime> pathJava() {
        try {
            String javaExec = javaExec();
            return Optional.ofNullable(fromCmd(javaExec, Paths.get(javaExec), null, null, Tool.Path));
        } catch (ExecShell.Failed e) {
            return Optional.empty();
        }
    }

    /**
     * Treats the path as a Java home found through `JAVA_HOME`.
     */
    public static Optional<JavaRuntime> javaHome(Path javaHome) {
        return javaHome(javaHome, Tool.JavaHome);
    }

    /**
     * Empty when the directory does not exist or when running `bin/java` fails or prints no
     * `java.version`; `jdk` is set only when `bin/javac` also exists.
     */
    public static Optional<JavaRuntime> javaHome(Path javaHome, Tool tool) {
        if (!Files.exists(javaHome)) {
            return Optional.empty();
        }
        Path javaCompiler = javaHome.resolve("bin").resolve(javaCompilerExec());
        Path java = javaHome.resolve("bin").resolve(javaExec());
        try {
            // Catches `Throwable`, so a process failure or the `CommandException` that `fromCmd`
            // throws on unparseable output leaves this home out instead of aborting discovery.
            return Optional.ofNullable(fromCmd(java.toString(), java, javaCompiler, javaHome, tool));
        } catch (Throwable t) {
            // Not propagating exceptions
            return Optional.empty();
        }
    }

    public static Optional<JavaRuntime> javaHome() {
        // Prefers the `java.home` system property and uses the `JAVA_HOME` environment variable
        // only when the property is absent.
        String javaHome = System.getProperty("java.home", System.getenv("JAVA_HOME"));

        if (StringUtils.isBlank(javaHome)) {
            return Optional.empty();
        }

        return javaHome(Paths.get(javaHome));
    }

    /**
     * Configured using the Gradle toolchain convention.
     */
    static List<JavaRuntime> gradleToolchains() {
        // Each child of the Gradle `jdks` folder under the user home is tried as a Java home.
        return listJdks(Paths.get(System.getProperty("user.home"), ".gradle/jdks"), Tool.GradleToolchain);
    }

    static List<JavaRuntime> alternateEnvironmentVariables() {
        List<JavaRuntime> jdks = new ArrayList<>();
        // Enable additional named environment variables to map to JDKs
        for (Map.Entry<String, String> env : System.getenv().entrySet()) {
            try {
                if (env.getKey().toLowerCase().startsWith("jdk")) {
                    Path jdk = Paths.get(env.getValue());
                    Optional<JavaRuntime> jdkOptional = javaHome(jdk);
                    if (jdkOptional.isPresent()) {
                        jdks.add(jdkOptional.get());
                    }
                }
            } catch (InvalidPathException e) {
                // Ignore values that are not valid paths
            }
        }
        return jdks;
    }

    static List<JavaRuntime> configuredJdks(@Nullable Repository repository) {
        // A null configuration becomes an empty list, so with nothing configured this source adds
        // no runtimes.
        return Optional
                .ofNullable(BuildPartitionConfig.getInstance().jdkPaths().forRepository(repository))
                .orElse(Collections.emptyList())
                .stream()
                .flatMap(s -> {
                    // Optimize for direct use of a path, with fallback to scanning for a directory's contents
                    return javaHome(s, Tool.UserProvided)
                            .map(jvm -> Stream.of(jvm))
                            .orElseGet(() -> {
                                if (s.toFile().isDirectory()) {
                                    return listJdks(s, Tool.UserProvided).stream();
                                }
                                return Stream.empty();
                            });
                })
                .collect(Collectors.toList());
    }

    /**
     * Looks for JVMs in the conventional locations on Linux.
     *
     * @return List of Java runtimes following OS conventions.
     */
    static List<JavaRuntime> linuxJava() {
        if (OperatingSystem.get() == OperatingSystem.Linux) {
            List<JavaRuntime> jdks = new ArrayList<>();
            Path workspace = Paths.get(".");

            // Resolve the symlinks behind the java on the PATH to find the actual installation
            try {
                // `which` returns the PATH entry, often a symlink such as `/usr/bin/java`;
                // `readlink -f` follows every link to the real binary, whose grandparent is the
                // installation home.
                String whichJava = new ExecShell("which java", workspace, null).readString();
                String javaPath = new ExecShell("readlink", workspace, null)
                        .arg("-f", whichJava)
                        .readString();
                Optional<JavaRuntime> jdkBinFolder = jdkFromJavaExecutable(Paths.get(javaPath));
                jdkBinFolder.ifPresent(jdks::add);
            } catch (Throwable t) {
                // Ignore
            }

            jdks.addAll(listJdks(Paths.get("/opt/java"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("/usr/lib/jvm"), Tool.OperatingSystem));
            return jdks;
        }
        return Collections.emptyList();
    }

    /**
     * Looks for JVMs on the PATH and in the conventional locations on Windows, such as "C:\Program Files\Java".
     * @return List of Java runtimes following OS conventions.
     */
    static List<JavaRuntime> windowsJava() {
        if (OperatingSystem.get() == OperatingSystem.Windows) {
            List<JavaRuntime> jdks = new ArrayList<>();
            Path workspace = Paths.get(".");
            try {
                // `where` prints one line per `java` on the PATH, so each line is turned into a
                // Java home separately.
                String allJava = new ExecShell("where java", workspace, null).readString();
                for (String javaPath : allJava.split("\\R")) {
                    jdkFromJavaExecutable(Paths.get(javaPath)).ifPresent(jdks::add);
                }
            } catch (ExecShell.Failed e) {
                // Do nothing
            }
            // Each conventional folder is listed one level deep; folders that do not exist add
            // nothing.
            jdks.addAll(listJdks(Paths.get("C:", "Program Files", "Java"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("C:", "Program Files (x86)", "Java"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("C:", "Program Files", "AdoptOpenJdk"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("C:", "Program Files (x86)", "AdoptOpenJdk"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("C:", "Program Files", "Eclipse Adoptium"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("C:", "Program Files (x86)", "Eclipse Adoptium"), Tool.OperatingSystem));
            jdks.addAll(listJdks(Paths.get("C:", "hostedtoolcache", "windows"), Tool.OperatingSystem));
            return jdks;
        }
        return Collections.emptyList();
    }

    /**
     * Derives the home by going two levels up, e.g. `/usr/lib/jvm/x/bin/java` gives
     * `/usr/lib/jvm/x`; a path too short to have both parents yields empty.
     */
    private static Optional<JavaRuntime> jdkFromJavaExecutable(Path java) {
        if (!Files.exists(java)) {
            return Optional.empty();
        }

        Path bin = java.getParent();
        if (bin == null) {
            return Optional.empty();
        }
        Path jdkBinFolder = bin.getParent();
        if (jdkBinFolder == null) {
            return Optional.empty();
        }
        return javaHome(jdkBinFolder, Tool.Path);
    }

    /**
     * @param parent    Path to look in to discover Java Home directories underneath
     * @param tool      How the runtimes found in the parent were discovered
     * @return All Java Home directories inside the parent.
     */
    public static List<JavaRuntime> listJdks(Path parent, Tool tool) {
        if (!Files.exists(parent)) {
            return Collections.emptyList();
        }
        try (Stream<Path> jdkHomes = Files.list(parent)) {
            // Each child is redirected to its `Contents/Home` when present, so macOS bundles and
            // plain home folders are handled by one scan.
            return jdkHomes.map(JavaRuntime::maybeOSX)
                    .map(p -> javaHome(p, tool))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * On OSX a JDK bundle keeps its Java home under `[x]/Contents/Home`.
     *
     * @param possibleSymlink A directory that may be an OSX JDK bundle
     * @return If [path]/Contents/Home exists, return that. Otherwise, return the path.
     */
    private static Path maybeOSX(Path possibleSymlink) {
        // A child named `jdk.jdk` becomes `jdk.jdk/Contents/Home` only if that directory exists;
        // otherwise the child itself is used.
        Path newPath = possibleSymlink.resolve("Contents").resolve("Home");
        if (Files.exists(newPath)) {
            return newPath;
        }
        return possibleSymlink;
    }

    static List<JavaRuntime> osxLibraryJava() {
        // On other operating systems this source contributes nothing.
        if (OperatingSystem.get() != OperatingSystem.MacOS) {
            return Collections.emptyList();
        }

        List<JavaRuntime> jdks = new ArrayList<>();
        jdks.addAll(listJdks(Paths.get("/Library/Java/JavaVirtualMachines"), Tool.OperatingSystem));
        jdks.addAll(listJdks(
                Paths.get(System.getProperty("user.home"), "/Library/Java/JavaVirtualMachines"),
                Tool.OperatingSystem));
        return jdks;
    }

    static List<JavaRuntime> intellijJdkTools() {
        // Runtimes from the `.jdks` folder under the user home are tagged as OS directory
        // discoveries.
        return listJdks(Paths.get(System.getProperty("user.home"), ".jdks"), Tool.OperatingSystem);
    }

    static List<JavaRuntime> sdkman() {
        // The per-user SDKMAN install keeps one child per Java candidate under `candidates/java`.
        Path sdkmanJava = Paths.get(System.getProperty("user.home"))
                .resolve(".sdkman/candidates/java");
        return listSdkmanCandidates(sdkmanJava);
    }

    static List<JavaRuntime> homebrewSdkman() {
        // The same candidate layout under the `sdkman-cli` prefix in `/opt/homebrew`.
        Path sdkmanJava = Paths.get("/opt/homebrew/opt/sdkman-cli")
                .resolve("libexec/candidates/java");
        return listSdkmanCandidates(sdkmanJava);
    }

    private static List<JavaRuntime> listSdkmanCandidates(Path sdkmanJava) {
        List<JavaRuntime> jdks = new ArrayList<>();
        if (Files.exists(sdkmanJava)) {
            // `listFiles` returns null when the path is not a readable directory, and
            // `requireNonNull` then throws instead of returning an empty list.
            for (File child : Objects.requireNonNull(sdkmanJava.toFile().listFiles())) {
                    // Plain files are skipped; the entry named `current` is always tried, and
                    // every directory is tried as a Java home.
                    if ("current".equals(child.getName()) ||
                        (child.isDirectory())) {
                        javaHome(child.toPath(), Tool.Sdkman)
                                .ifPresent(jdks::add);
                    }
            }
        }
        return jdks;
    }

    /**
     * Returns information about the version of Java that would be installed on the system behind the given java
     * command on the path.
     */
    private static @Nullable JavaRuntime fromCmd(String cmd,
                                                 Path java,
                                                 @Nullable Path javac,
                                                 @Nullable Path javaHome,
                                                 Tool tool) {
        // `-XshowSettings:properties` prints every system property, indented and written as `key =
        // value`, before the version banner; `-version` makes the JVM exit right after.
        String javaHomeCommandOutput = new ExecShell(cmd, Paths.get("."), null)
                .arg("-XshowSettings:properties")
                .arg("-version")
                .readString();

        Properties properties = new Properties();
        try {
            // Keeps indented lines containing `=`, which drops the banner and the continuation
            // lines of multi-valued properties. Backslashes are doubled because `Properties.load`
            // treats them as escapes, so a Windows `java.home` such as `C:\jdk` stays intact.
            javaHomeCommandOutput = Stream.of(javaHomeCommandOutput.split("\\R"))
                    .filter(line -> line.startsWith(" ") && line.contains("="))
                    .map(line -> line.replace("\\", "\\\\"))
                    .map(String::trim)
                    .collect(Collectors.joining(System.lineSeparator()));
            properties.load(new StringReader(javaHomeCommandOutput));
        } catch (Exception e) {
            throw new CommandException("Unable to read Java version from command: " + cmd, e);
        }

        // A missing version makes the method return null below, after the product has already been
        // worked out.
        String version = properties.getProperty("java.version");

        String vendor = properties.getProperty("java.vm.vendor");
        Product product = Product.Unknown;
        // An explicit home argument takes precedence over the `java.home` the runtime reports.
        if (javaHome == null) {
            String javaHomeProperty = properties.getProperty("java.home");
            if (javaHomeProperty != null) {
                javaHome = Paths.get(javaHomeProperty);
            }
        }
        // A bare command such as `java` has no parent; it is rebuilt under the reported home, e.g.
        // `/opt/jdk/bin/java`, or the runtime is dropped if no home is known.
        if (java.getParent() == null) {
            if (javaHome == null) {
                return null;
            }
            java = javaHome.resolve("bin").resolve(java.getFileName());
        }
        if (vendor != null) {
            // Maps exact vendor strings to a product; any string not listed leaves the product
            // `Unknown`.
            switch (vendor) {
                case "AdoptOpenJDK":
                case "Eclipse Adoptium":
                case "Temurin":
                    product = Product.Temurin;
                    break;
                case "BellSoft":
                    product = Product.LibRCA;
                    break;
                case "Amazon.com Inc.":
                    product = Product.Corretto;
                    break;
                case "Azul Systems, Inc.":
                    product = Product.Azul;
                    break;
                case "Microsoft":
                    product = Product.Microsoft;
                    break;
                case "Eclipse OpenJ9":
                    product = Product.J9;
                    break;
                case "SAP SE":
                    product = Product.SAP;
                    break;
                case "JetBrains s.r.o.":
                    product = Product.JetBrains;
                    break;
                case "Oracle Corporation":
                    // GraalVM and Oracle's JVMs share this vendor name, so the vendor version tells them apart
                    String vendorVersion = properties.getProperty("java.vendor.version");
                    if (vendorVersion != null && vendorVersion.contains("GraalVM")) {
                        product = Product.Graal;
                    } else {
                        product = Product.Oracle;
                    }
                    break;
                case "GraalVM Community":
                    product = Product.GraalCE;
                    break;
            }
        }

        if (version == null) {
            return null;
        }

        // A runtime counts as a JDK only when a `javac` path was given and that file exists.
        return new JavaRuntime(product, tool,
                javac != null && Files.exists(javac),
                java, javaHome, version);
    }

    private static String javaExec() {
        // On Windows the executable name gets `.exe`, which both `pathJava` and `javaHome` rely
        // on.
        return "java" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    private static String javaCompilerExec() {
        return "javac" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    /**
     * How a JDK was discovered.
     */
    @RequiredArgsConstructor
    @Getter
    public enum Tool {
        /**
         * Each description is a human-readable label for the discovery route.
         */
        Path("$PATH"),
        JavaHome("$JAVA_HOME"),
        Sdkman("SDKMAN"),
        GradleToolchain("Gradle toolchain"),
        OperatingSystem("OS directory"),
        UserProvided("User provided");

        private final String description;
    }

    /**
     * How each product is referred to when being told which JDK to use.
     */
    @RequiredArgsConstructor
    @Getter
    public enum Product {
        /**
         * The suffix is what `getNames` appends to version names, e.g. `17-tem`; declaration order
         * also sets tie-break priority in `addJdks`, so earlier constants win.
         */
        Temurin("tem"),
        Oracle("oracle"),
        Azul("zulu"),
        Microsoft("ms"),
        J9("openj9"),
        SAP("sapmchn"),
        LibRCA("librca"),
        JetBrains("jetbrains"),
        Corretto("corretto"),
        /**
         * Assigned whenever the vendor is absent or not recognised, giving names such as
         * `17-other`.
         */
        Unknown("other"),
        Graal("graal"),
        GraalCE("graalce"),
        ;

        private final String suffix;
    }
}

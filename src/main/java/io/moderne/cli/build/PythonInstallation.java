/*
 * Finds Python interpreters, records each one's source, executable and reported version, and picks
 * one for the CLI to use. Selection tries configured() first, which matches a named installation
 * against getNames() of every candidate from installed(). It then tries the first candidate of at
 * least 3.10, and global() finally installs uv and a Python through it. installed() probes PATH
 * and platform-specific locations once, caching them in the static INSTALLED list under the class
 * lock, and on every call puts user-provided LOCATIONS ahead of that cache. Each candidate is
 * checked by running it with --version in fromCmd.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;

@Value
public class PythonInstallation {
    /**
     * Used together with MIN_MINOR_VERSION; meetsMinimumVersion compares the major number first
     * and checks the minor only when the majors are equal.
     */
    public static final int MIN_MAJOR_VERSION = 3;
    public static final int MIN_MINOR_VERSION = 10;

    /**
     * Stored as a list of strings, turned into Paths on read and back into absolute path strings
     * on write.
     */
    public static final Property<List<Path>> LOCATIONS = new ObjectProperty<List<String>, List<Path>>(
        "python.installations",
        (key, values) -> values.stream().map(Path::of).toList(),
        list -> list.stream().map(p -> p.toAbsolutePath().toString()).toList()
    ) {
        @Override
        public List<Path> get(@Nullable RepositoryDirectory directory) {
            // Copied into a mutable ArrayList so repository-local entries can be inserted at the
            // front; a null global value counts as an empty list.
            List<Path> paths = new ArrayList<>(Optional.ofNullable(get()).orElse(List.of()));
            if (directory != null) {
                // Local entries go at index 0, ahead of global ones, so global [/a] with local
                // [/b] yields [/b, /a].
                paths.addAll(0, Optional.ofNullable(getLocal(directory)).orElse(List.of()));
            }
            return paths;
        }
    };

    /**
     * The default "auto" means no explicit choice; configured() returns empty for it and for blank
     * values.
     */
    public static final Property<String> SELECTED_PYTHON = new StringProperty("python.selectedInstallation") {
        @Override
        public String getDefault() {
            return "auto";
        }
    };

    /**
     * Records where an installation was found; the description is the human-readable label for
     * that source.
     */
    public enum Tool {
        Path("$PATH"),
        OperatingSystem("OS directory"),
        UserProvided("User provided"),
        Uv("uv");

        @Getter
        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }

    Tool tool;

    Path executable;

    String version;

    public int getMajorVersion() {
        try {
            // "3.11.4" gives 3; an empty or non-numeric leading part, such as "" or "v3", raises
            // CommandException.
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse Python version: " + version, e);
        }
    }

    public int getMinorVersion() {
        try {
            String[] parts = version.split("\\.");
            // A version without a dot, such as "3", has minor version 0.
            if (parts.length < 2) {
                return 0;
            }
            // "3.10.2" gives 10, while "3.10rc1" fails because "10rc1" does not parse.
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new CommandException("Unable to parse Python minor version: " + version, e);
        }
    }

    public boolean meetsMinimumVersion() {
        int major = getMajorVersion();
        // 4.0 passes on the major alone, 3.9 fails because 9 < 10, and 3.10 passes.
        if (major > MIN_MAJOR_VERSION) {
            return true;
        } else if (major < MIN_MAJOR_VERSION) {
            return false;
        }
        return getMinorVersion() >= MIN_MINOR_VERSION;
    }

    /**
     * Get all names by which we might want to refer to this installation of Python.
     */
    public List<String> getNames() {
        // Starts with the full version and the major number; the loop then adds each dotted
        // prefix. "3.11.4" yields [3.11.4, 3, 3, 3.11, 3.11.4], and the duplicates do not matter
        // because configured() only tests membership.
        List<String> names = new ArrayList<>(List.of(
            this.version,
            Integer.toString(getMajorVersion())
        ));

        StringJoiner sb = new StringJoiner(".");
        for (String part : version.split("\\.")) {
            sb.add(part);
            names.add(sb.toString());
        }

        return names;
    }

    /**
     * @return the executable of the configured Python installation, or else of the first detected one that is at least 3.10
     */
    public static Optional<Path> findGlobalPythonInstallation() {
        return findGlobal()
                .map(PythonInstallation::getExecutable);
    }

    public static Optional<PythonInstallation> findGlobal() {
        // A null repository gives no repository context. An explicit selection that matches
        // nothing throws here, so it is never silently replaced by auto-detection.
        Optional<PythonInstallation> configured = configured(null);
        if (configured.isPresent()) {
            return configured;
        }

        // installed() lists user-provided locations before detected ones, so the first candidate
        // of at least 3.10 in that order wins.
        return installed(null).stream()
            .filter(PythonInstallation::meetsMinimumVersion)
            .findFirst();
    }

    /**
     * Get the global Python installation, installing Python 3.10+ through uv when none is found.
     */
    public static PythonInstallation global() {
        // orElseGet means uv is only run when neither a configured nor a detected installation
        // qualifies.
        return findGlobal().orElseGet(PythonInstallation::installPythonWithUv);
    }

    private static PythonInstallation installPythonWithUv() {
        Path workingDirectory = Path.of(".");

        String uvCommand = OperatingSystem.isWindows() ? "uv.exe" : "uv";
        // Check if uv is available
        if (!isUvAvailable(workingDirectory)) {
            installUv(workingDirectory);
            // The installer places uv in ~/.local/bin, which is not yet on this process's PATH
            uvCommand = Path.of(System.getProperty("user.home"), ".local", "bin", uvCommand).toString();
        }

        // Install Python 3.x (latest 3.x version)
        try {
            // A non-zero exit from uv is rethrown as IllegalStateException carrying uv's message.
            new ExecShell(uvCommand, workingDirectory)
                .arg("python")
                .arg("install")
                .arg("3")
                .run();
        } catch (ExecShell.Failed e) {
            throw new IllegalStateException("Failed to install Python using uv: " + e.getMessage(), e);
        }

        // After installation, uv manages the Python installation
        // Find the uv-installed Python by searching the uv Python directory
        Path uvPythonDir = getUvPythonDir();
        if (Files.exists(uvPythonDir)) {
            try (Stream<Path> pythonDirs = Files.list(uvPythonDir)) {
                // Directory names are sorted in descending string order, so "cpython-3.9…" sorts
                // above "cpython-3.12…" because '9' > '1'; the later minimum-version filter drops
                // such older interpreters.
                Optional<PythonInstallation> found = pythonDirs
                    .filter(Files::isDirectory)
                    .filter(dir -> dir.getFileName().toString().startsWith("cpython-3"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .map(pythonDir -> {
                        // uv's layout differs by platform: python.exe sits at the root of the
                        // version directory on Windows, and under bin/python3 elsewhere.
                        Path python = OperatingSystem.isWindows() ?
                            pythonDir.resolve("python.exe") :
                            pythonDir.resolve("bin").resolve("python3");
                        // installation() runs the candidate with --version, so directories without
                        // a working interpreter become empty and are dropped.
                        return installation(python, Tool.Uv);
                    })
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(PythonInstallation::meetsMinimumVersion)
                    .findFirst();

                if (found.isPresent()) {
                    return found.get();
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to find uv-installed Python", e);
            }
        }

        // Reached when the uv Python directory is missing or none of its cpython-3 entries yields
        // a 3.10+ interpreter.
        throw new IllegalStateException("No Python 3.10+ installation found and uv failed to install one");
    }

    private static boolean isUvAvailable(Path workingDirectory) {
        // Any exception, including a missing executable or a failed run, counts as uv being
        // unavailable; the version text itself is discarded.
        try {
            String command = OperatingSystem.isWindows() ? "uv.exe" : "uv";
            new ExecShell(command, workingDirectory)
                .arg("--version")
                .readString();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void installUv(Path workingDirectory) {
        try {
            // The installer script is fetched over the network and piped into a shell; a failed
            // run becomes IllegalStateException.
            if (OperatingSystem.isWindows()) {
                // Install uv on Windows using PowerShell
                new ExecShell("powershell", workingDirectory)
                    .arg("-ExecutionPolicy").arg("ByPass")
                    .arg("-c")
                    .arg("irm https://astral.sh/uv/install.ps1 | iex")
                    .run();
            } else {
                // Install uv on Unix-like systems using bash
                new ExecShell("bash", workingDirectory)
                    .arg("-c")
                    .arg("curl -LsSf https://astral.sh/uv/install.sh | sh")
                    .run();
            }
        } catch (ExecShell.Failed e) {
            throw new IllegalStateException("Failed to install uv: " + e.getMessage(), e);
        }
    }

    private static Path getUvPythonDir() {
        if (OperatingSystem.isWindows()) {
            // APPDATA is preferred; without it the Roaming directory under the user home is used.
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                return Path.of(appData, "uv", "python");
            }
            return Path.of(System.getProperty("user.home"), "AppData", "Roaming", "uv", "python");
        } else {
            return Path.of(System.getProperty("user.home"), ".local", "share", "uv", "python");
        }
    }

    public static Optional<PythonInstallation> configured(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        String pythonName = SELECTED_PYTHON.get(repository);
        if (!StringUtils.isBlank(pythonName) && !"auto".equals(pythonName)) {
            // Matching uses getNames(), so "3", "3.11" or "3.11.4" all select a 3.11.4
            // interpreter; the first match in installed() order wins, which favours user-provided
            // locations.
            Optional<PythonInstallation> match = installed(repository).stream()
                    .filter(installation -> installation.getNames().contains(pythonName))
                    .findFirst();

            if (match.isPresent()) {
                return match;
            }

            throw new CommandException("Could not find a version of Python that matched the requirement `%s`".formatted(pythonName),
                    "Install a version of Python that satisfies the requirements.",
                    "List detected and configured Python installations through `mod config python installation list`",
                    "Configure a Python installation for use through `mod config python installation edit`");
        }
        // Blank or "auto" selections leave the choice to auto-detection by the caller.
        return Optional.empty();
    }

    /**
     * Process-wide cache of detected interpreters, read and filled only inside the synchronized
     * installed() method.
     */
    private static final List<PythonInstallation> INSTALLED = new ArrayList<>();

    public static synchronized List<PythonInstallation> installed(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        // Detection runs while the cache is empty, so a machine where nothing was found re-probes
        // on the next call. Each platform helper returns an empty list on other systems, so in
        // practice only one of them contributes.
        if (INSTALLED.isEmpty()) {
            PythonInstallation.pathPython().ifPresent(INSTALLED::add);
            addInstallations(macOS());
            addInstallations(linux());
            addInstallations(windows());
        }
        // User-provided entries are rebuilt on every call because they depend on the repository.
        // They are sorted newest first, so 3.9, 3.12, 3.11 become 3.12, 3.11, 3.9, and the cached
        // detections are then appended after them.
        List<PythonInstallation> all = new ArrayList<>(userProvided(repository));
        all.sort(Comparator.comparing(PythonInstallation::getMajorVersion)
            .thenComparing(PythonInstallation::getMinorVersion)
            .reversed());
        all.addAll(INSTALLED);
        return all;
    }

    private static List<PythonInstallation> userProvided(@Nullable RepositorySpec<RepositoryDirectory.Partition> repository) {
        List<Path> pythonLocations = LOCATIONS.get(repository);
        if (pythonLocations == null) {
            return List.of();
        }
        return pythonLocations.stream()
            .map(location -> PythonInstallation.installation(location, PythonInstallation.Tool.UserProvided))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .toList();
    }

    static Optional<PythonInstallation> pathPython() {
        //noinspection CatchMayIgnoreException
        try {
            // First tries the bare command python3 (python.exe on Windows), then python; if both
            // runs fail, PATH contributes nothing.
            return Optional.of(fromCmd(Path.of(pythonExec()), Tool.Path));
        } catch (Exception ignored) {
            //noinspection CatchMayIgnoreException
            try {
                return Optional.of(fromCmd(Path.of("python"), Tool.Path));
            } catch (Exception ignored2) {
                return Optional.empty();
            }
        }
    }

    private static String pythonExec() {
        return OperatingSystem.isWindows() ? "python.exe" : "python3";
    }

    private static List<PythonInstallation> macOS() {
        if (!OperatingSystem.isMacOS()) {
            return List.of();
        }

        // The fixed locations are probed first and pyenv versions after; addInstallations later
        // reorders the whole list by version.
        List<PythonInstallation> found = new ArrayList<>();

        // Check common Homebrew/system Python locations
        installation(Path.of("/opt/homebrew/bin/python3"), Tool.OperatingSystem)
            .ifPresent(found::add);
        installation(Path.of("/usr/local/bin/python3"), Tool.OperatingSystem)
            .ifPresent(found::add);

        // Check pyenv versions
        Path pyenvVersions = Path.of(System.getProperty("user.home"), ".pyenv", "versions");
        if (Files.exists(pyenvVersions)) {
            //noinspection CatchMayIgnoreException
            try (Stream<Path> versions = Files.list(pyenvVersions)) {
                // Each entry under the versions directory is probed at bin/python; entries without
                // that file fail the existence check and are skipped.
                versions.forEach(versionDir -> {
                    Path python = versionDir.resolve("bin").resolve("python");
                    installation(python, Tool.OperatingSystem).ifPresent(found::add);
                });
            } catch (IOException ignored) {
            }
        }

        return found;
    }

    private static List<PythonInstallation> linux() {
        if (!OperatingSystem.isLinux()) {
            return List.of();
        }

        List<PythonInstallation> found = new ArrayList<>();

        // Check common Linux Python locations
        // First check via which command
        try {
            Path workDir = Path.of(".");
            // Any failure, including a missing which or readlink command, is swallowed so the
            // fixed locations below are still probed.
            String whichOutput = new ExecShell("which", workDir)
                .param("python3")
                .readString()
                .trim();

            if (!whichOutput.isEmpty()) {
                // Get the actual path (resolve symlinks)
                String realPath = new ExecShell("readlink", workDir)
                    .arg("-f", whichOutput)
                    .readString()
                    .trim();
                // The interpreter found on PATH via which is tagged Tool.Path, unlike the fixed
                // locations, which are tagged OperatingSystem.
                installation(Path.of(realPath), Tool.Path).ifPresent(found::add);
            }
        } catch (Throwable ignored) {
        }

        // Check system Python locations
        installation(Path.of("/usr/bin/python3"), Tool.OperatingSystem).ifPresent(found::add);
        installation(Path.of("/usr/local/bin/python3"), Tool.OperatingSystem).ifPresent(found::add);

        // Check pyenv versions
        Path pyenvVersions = Path.of(System.getProperty("user.home"), ".pyenv", "versions");
        if (Files.exists(pyenvVersions)) {
            //noinspection CatchMayIgnoreException
            try (Stream<Path> versions = Files.list(pyenvVersions)) {
                versions.forEach(versionDir -> {
                    Path python = versionDir.resolve("bin").resolve("python");
                    installation(python, Tool.OperatingSystem).ifPresent(found::add);
                });
            } catch (IOException ignored) {
            }
        }

        return found;
    }

    private static List<PythonInstallation> windows() {
        if (!OperatingSystem.isWindows()) {
            return List.of();
        }

        List<PythonInstallation> found = new ArrayList<>();

        // First try to find Python in PATH
        try {
            // Use 'where' command to find Python in PATH
            Path workDir = Path.of(".");
            // where prints one match per line; \R splits on any line break, including \r\n, and
            // blank lines are skipped. Only ExecShell.Failed is caught here.
            String whereOutput = new ExecShell("where", workDir)
                .param("python")
                .readString();
            for (String line : whereOutput.split("\\R")) {
                if (!line.trim().isEmpty()) {
                    installation(Path.of(line.trim()), Tool.Path).ifPresent(found::add);
                }
            }
        } catch (ExecShell.Failed ignored) {
        }

        // Check common Windows Python installation locations
        // C:\Python* directories
        Path cDrive = Path.of("C:\\");
        addWindowsPythonVersions(found, cDrive);

        // Program Files\Python* directories
        Path programFiles = Path.of("C:", "Program Files");
        addWindowsPythonVersions(found, programFiles);

        // Program Files (x86)\Python* directories
        Path programFilesX86 = Path.of("C:", "Program Files (x86)");
        addWindowsPythonVersions(found, programFilesX86);

        // User local installations (Programs\Python*)
        Path userLocal = Path.of(System.getenv("LOCALAPPDATA") != null ?
            System.getenv("LOCALAPPDATA") :
            Path.of(System.getProperty("user.home"), "AppData", "Local").toString());
        addWindowsPythonVersions(found, userLocal.resolve("Programs").resolve("Python"));

        // Also check Microsoft Store Python locations
        Path windowsApps = userLocal.resolve("Microsoft").resolve("WindowsApps");
        addWindowsPythonVersions(found, windowsApps);

        return found;
    }

    private static void addWindowsPythonVersions(List<PythonInstallation> found, Path baseDir) {
        if (!Files.exists(baseDir)) {
            return;
        }

        //noinspection CatchMayIgnoreException
        try (Stream<Path> dirs = Files.list(baseDir)) {
            // The case-insensitive prefix check matches entries such as Python311 or python3.exe;
            // directories are probed for python.exe inside them, and files are probed directly.
            dirs.filter(p -> p.getFileName().toString().toLowerCase().startsWith("python3"))
                .forEach(pythonDir -> {
                    Path python = Files.isDirectory(pythonDir) ? pythonDir.resolve("python.exe") : pythonDir;
                    installation(python, Tool.OperatingSystem).ifPresent(found::add);
                });
        } catch (IOException ignored) {
        }
    }

    private static void addInstallations(List<PythonInstallation> installations) {
        // The input is copied because it may be immutable (List.of). Each platform's list is
        // sorted newest first before being appended, so the cache is ordered as the PATH
        // interpreter, then macOS, Linux and Windows groups, each newest first.
        ArrayList<PythonInstallation> sorted = new ArrayList<>(installations);
        sorted.sort(Comparator.comparing(PythonInstallation::getMajorVersion)
            .thenComparing(PythonInstallation::getMinorVersion)
            .reversed());

        INSTALLED.addAll(sorted);
    }

    /**
     * @param path The path to a potential Python executable
     * @return If there is a working Python executable at that location, returns the corresponding PythonInstallation.
     */
    public static Optional<PythonInstallation> installation(Path path, Tool tool) {
        // The existence check avoids starting a process for absent paths; any Throwable raised
        // while running the candidate is turned into an empty result.
        if(!Files.exists(path)) {
            return Optional.empty();
        }

        //noinspection CatchMayIgnoreException
        try {
            return Optional.of(PythonInstallation.fromCmd(path, tool));
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }

    private static PythonInstallation fromCmd(Path cmd, Tool tool) {
        Path workDir = Path.of(".");
        // Runs the candidate with --version; output "Python 3.11.4" becomes version "3.11.4", and
        // output without that prefix is kept as it is.
        String versionOutput = new ExecShell(cmd, workDir)
                .arg("--version")
                .readString()
                .trim();
        String version = versionOutput.startsWith("Python ") ? (versionOutput.substring("Python ".length())) : versionOutput;
        return new PythonInstallation(tool, cmd, version);
    }
}

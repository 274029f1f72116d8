package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Repository;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.Version;

/**
 * A .NET installation. The static utility methods on this class allow for
 * auto-discovery of .NET installations and for selecting the one configured
 * for a source repository.
 */
@Value
public class DotNetInstallation {

    /**
     * The tool this dotnet installation was found with.
     */
    Tool tool;

    /**
     * The location of this dotnet executable.
     */
    Path executable;

    /**
     * The version of this dotnet executable.
     */
    String version;

    /**
     * Process-wide cache filled on the first installed() call and returned as-is afterwards, so
     * repository-dependent configuration only affects that first fill.
     */
    private static final List<DotNetInstallation> INSTALLED = new ArrayList<>();

    /**
     * For "8.0.100" this gives 8. If the first dot segment is not a number, as in "8-preview", a
     * version of the form text-word falls back to the part before the first dash, which is 8.
     * Anything else rethrows.
     */
    public int getMajorVersion() {
        try {
            return Integer.parseInt(this.version.split("\\.")[0]);
        } catch (NumberFormatException e) {
            if (this.version.matches(".+-\\w+")) {
                return Integer.parseInt(this.version.split("-")[0]);
            }
            throw e;
        }
    }

    /**
     * Returns variants of the versions such that wildcard matching is possible.
     *
     * @return Various possible names of this dotnet version.
     */
    public List<String> getNames() {
        // For "8.0.100" this yields [8.0.100, 8, 8, 8.0, 8.0.100]. Duplicates are harmless because
        // callers only test membership.
        List<String> names = new ArrayList<>(Arrays.asList(
                version,
                Integer.toString(getMajorVersion())
        ));

        StringJoiner sj = new StringJoiner(".");
        for (String s : version.split("\\.")) {
            sj.add(s);
            names.add(sj.toString());
        }

        return names;
    }

    /**
     * Looks for a configured dotnet installation that matches the requirements of a repository.
     * If no installation matches the configured version, an exception is thrown.
     *
     * @param repository The source repository.
     * @return A dotnet installation that matches the requirements, or empty if none is configured.
     */
    public static Optional<DotNetInstallation> configured(@Nullable Repository repository) {
        String v = (String) BuildPartitionConfig.getInstance().dotnetVersion().get(repository);
        // A blank value or "auto" means no version is pinned, and the result is empty.
        if (!StringUtils.isBlank(v) && !"auto".equals(v)) {
            // Matching is exact equality against getNames(), so "8" and "8.0" match "8.0.100", but
            // "8.0.1" does not. The first hit in INSTALLED order wins.
            Optional<DotNetInstallation> installation = installed(repository).stream().filter(i -> i.getNames().contains(v)).findFirst();
            if (!installation.isPresent()) {
                throw new CommandException(
                        String.format("Could not find a version of dotnet that matched the requirement `%s`", v),
                        "Install a version of dotnet that satisfies the requirements of the repository.",
                        "List detected and configured dotnet installations through `mod config dotnet installations list`",
                        "Configure a dotnet installation for use through `mod config dotnet installations edit`"
                );
            }
            return installation;
        }
        return Optional.empty();
    }

    /**
     * Attempts to autodetect all installed dotnet installations.
     *
     * @param repository The repository that configuration may depend on.
     * @return A list with all detected dotnet installations.
     */
    public static List<DotNetInstallation> installed(@Nullable Repository repository) {
        // Collect user provided installations, then check the $PATH and well-known OS locations.
        // configured() picks from these, so it is not asked here: that would call back into this.
        if (INSTALLED.isEmpty()) {
            addDotnets(userProvided(repository));
            pathDotnet().ifPresent(INSTALLED::add);
            addDotnets(windows());
            addDotnets(linux());
        }
        return INSTALLED;
    }

    private static List<DotNetInstallation> userProvided(@Nullable Repository repository) {
        List<Path> userProvidedPaths = (List<Path>) BuildPartitionConfig.getInstance().dotnetInstallations().get(repository);
        if (userProvidedPaths == null) {
            return Collections.emptyList();
        }
        return userProvidedPaths.stream().map(p -> DotNetInstallation.installation(p, Tool.UserProvided))
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    static Optional<DotNetInstallation> pathDotnet() {
        try {
            // Runs the bare name, relying on the shell's PATH lookup. A run whose output has no
            // Version line also gives empty.
            Path dotnet = Paths.get(dotnet());
            return Optional.ofNullable(fromCmd(dotnet, Tool.Path));
        } catch (ExecShell.Failed ignored) {
            return Optional.empty();
        }
    }

    private static String dotnet() {
        return "dotnet" + (OperatingSystem.isWindows() ? ".exe" : "");
    }

    private static List<DotNetInstallation> windows() {
        if (OperatingSystem.get() == OperatingSystem.Windows) {
            List<DotNetInstallation> result = new ArrayList<>();

            // Execute `where dotnet`
            Path workingDirectory = Paths.get(".");
            try {
                String whereOutput = new ExecShell("where dotnet", workingDirectory, null).readString();
                // `where` can print several matches, one per line. Each existing one is probed.
                for (String path : whereOutput.split("\\R")) {
                    runtimeFromDotnetExecutable(Paths.get(path)).ifPresent(result::add);
                }
            } catch (ExecShell.Failed ignored) {
                // No dotnet on the $PATH, try the locations where Windows installs .NET
            }

            // The default install directories are probed even when `where` already found them, so
            // one executable can be listed twice.
            installation(Paths.get("C:", "Program Files", "dotnet", "dotnet.exe"), Tool.OperatingSystem).ifPresent(result::add);
            installation(Paths.get("C:", "Program Files (x86)", "dotnet", "dotnet.exe"), Tool.OperatingSystem).ifPresent(result::add);
            return result;
        }
        return Collections.emptyList();
    }

    static List<DotNetInstallation> linux() {
        if (OperatingSystem.get() == OperatingSystem.Linux) {
            List<DotNetInstallation> result = new ArrayList<>();

            // Execute `readlink -f $(which dotnet)`
            Path workingDirectory = Paths.get(".");
            try {
                String whichOutput = new ExecShell("which dotnet", workingDirectory, null).readString();
                // Resolves symlinks so the recorded path is the real executable rather than the
                // link found on PATH.
                String readLinkOutput = new ExecShell("readlink", workingDirectory, null).arg("-f", whichOutput).readString();
                installation(Paths.get(readLinkOutput), Tool.Path).ifPresent(result::add);
            } catch (Throwable t) {
                // No dotnet on the $PATH, assume dotnet not installed.
            }

            return result;
        }
        return Collections.emptyList();
    }

    private static void addDotnets(List<DotNetInstallation> installations) {
        List<DotNetInstallation> sorted = new ArrayList<>(installations);
        // Within one source, the highest version comes first. Versions are compared segment by
        // segment, numerically where both segments are numbers, so "10.0.100" precedes "9.0.400".
        sorted.sort(Comparator.comparing((DotNetInstallation i) -> new Version(i.getVersion())).reversed());
        INSTALLED.addAll(sorted);
    }

    private static Optional<DotNetInstallation> runtimeFromDotnetExecutable(Path executable) {
        if (!Files.exists(executable)) {
            return Optional.empty();
        }
        return installation(executable, Tool.Path);
    }

    /**
     * Utility method to create a dotnet installation object for a given executable.
     *
     * @param executable The location of the dotnet executable.
     * @param tool       The tool this executable originated from.
     * @return The dotnet installation, or empty if the executable is missing or not a dotnet installation.
     */
    public static Optional<DotNetInstallation> installation(Path executable, Tool tool) {
        // A missing file yields empty without running anything.
        if (!Files.exists(executable)) {
            return Optional.empty();
        }

        try {
            // Any failure while running the file, such as a non-dotnet executable, gives empty.
            return Optional.ofNullable(fromCmd(executable, tool));
        } catch (Throwable e) {
            // Assume the file is not a dotnet installation.
        }

        return Optional.empty();
    }

    private static @Nullable DotNetInstallation fromCmd(Path executable, Tool tool) {
        String out = new ExecShell(executable, Paths.get("."), null)
                .arg("--info")
                .readString();

        String version = null;
        // If several lines start with "Version: ", the last one wins. The value is the text after
        // the first colon, trimmed, so "  Version:   8.0.100" gives "8.0.100".
        for (String line : out.split("\\R")) {
            if (line.trim().startsWith("Version: ")) {
                int colon = line.indexOf(':');
                version = line.substring(colon + 1).trim();
            }
        }

        if (version == null) {
            return null;
        }

        return new DotNetInstallation(tool, executable, version);
    }

    /**
     * A tool to find a dotnet installation.
     */
    public enum Tool {
        /**
         * The description is a human-readable label for the discovery source.
         */
        Path("$PATH"),
        OperatingSystem("OS directory"),
        UserProvided("User provided");

        @Getter
        private final String description;

        Tool(String description) {
            this.description = description;
        }
    }
}

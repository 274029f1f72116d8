package io.moderne.cli.jdk;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.version.VersionConstraint;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A JDK on this machine: its major version and its Java home. The JDKs are the ones
 * {@link JavaRuntime} finds, the paths configured with {@code mod config java edit} (read through
 * {@code BuildPartitionConfig.jdkPaths()}) first, then the detected ones.
 */
@Value
public class JdkInstallation {
    int version;
    /**
     * Null only for a runtime selected by findJdk that reported no Java home.
     */
    @Nullable
    Path path;

    public @Nullable Path getJavaHome() {
        return path;
    }

    /**
     * Every configured or detected JDK once; a JRE (no javac) is not a JDK installation.
     */
    public static Set<JdkInstallation> findAll() {
        return JavaRuntime.installed(null).stream()
                .filter(runtime -> runtime.isJdk() && runtime.getJavaHome() != null)
                .map(JdkInstallation::of)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The installed runtime that JavaRuntime selects for these constraints. Unless JREs are
     * allowed, a selected runtime without javac fails as no matching JDK.
     */
    public static JdkInstallation findJdk(List<VersionConstraint> versionConstraints, boolean includeJres) {
        JavaRuntime runtime = JavaRuntime.selectJavaHome(versionConstraints, null, null, null);
        if (!includeJres && !runtime.isJdk()) {
            throw new CommandException("Could not find a version of Java that met the requirements of the repository",
                    "Install a JDK satisfying the requirements of the repository.");
        }
        return of(runtime);
    }

    private static JdkInstallation of(JavaRuntime runtime) {
        Path javaHome = runtime.getJavaHome();
        return new JdkInstallation(runtime.getMajorVersion(), javaHome == null ? null : javaHome.toAbsolutePath().normalize());
    }
}

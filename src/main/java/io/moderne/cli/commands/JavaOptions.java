/*
 * Resolves which JDK home and which JVM flags builds and recipe runs use, from picocli options.
 * selectJavaHome works through a priority order: an explicit --java-home, then a JDK found for
 * --java-version, then a JDK matching the repository's version constraints. It reports each choice
 * on the progress bar and turns a failed JDK search into a CommandException with advice for the
 * user. getJvmOpts adds a JDWP debug agent to the user's JVM options when debugging is requested.
 */
package io.moderne.cli.commands;

import io.moderne.cli.jdk.JdkInstallation;
import io.moderne.cli.version.JavaVersion;
import io.moderne.cli.version.NoMatchingJdkException;
import io.moderne.cli.version.VersionConstraint;
import io.moderne.cli.CommandException;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Options designed to modify the JVM that is running builds and recipe execution.
 */
public class JavaOptions {
    /**
     * The group is optional, so this is null when neither --java-home nor --java-version is given,
     * which is why every branch below checks it first.
     */
    @CommandLine.ArgGroup
    @Getter
    private JavaSelector javaSelector;

    @CommandLine.Option(names = "--jvm-opts",
            description = "Specifies the JVM options passed to Java-based build tools, if any.")
    @Nullable
    private String jvmOpts;

    /**
     * With arity 0..1, a bare --jvm-debug gives port 5005, --jvm-debug 8000 gives 8000, and
     * omitting the option leaves null.
     */
    @CommandLine.Option(names = "--jvm-debug",
            description = "Parser execution in Java-based build tools and recipe running will start " +
                          "a JDWP server on this port and pause for a remote debug connection.",
            arity = "0..1", fallbackValue = "5005")
    @Nullable
    @Getter
    private Integer jvmDebug;

    @Nullable
    public Path selectJavaHome(List<VersionConstraint> versionConstraints, ProgressBar progressBar) {
        try {
            // An explicit home is returned as given, without any JDK lookup or check against
            // versionConstraints.
            if (javaSelector != null && javaSelector.getJavaHome() != null) {
                progressBar.intermediateResult(String.format("Selected Java Home (%s)", javaSelector.getJavaHome()));
                return javaSelector.getJavaHome();
            } else if (javaSelector != null && javaSelector.getJavaVersion() != null) {
                // The requested version becomes the only constraint here, so the repository's
                // versionConstraints are ignored in this branch.
                JdkInstallation jdk = JdkInstallation.findJdk(Collections.singletonList(new VersionConstraint("command line argument",
                        JavaVersion.of(javaSelector.getJavaVersion()))), false);
                // If the found installation has no home, control falls through to the final null
                // return.
                if (jdk.getJavaHome() != null) {
                    progressBar.intermediateResult(String.format("Selected a Java %d JDK (%s)", jdk.getVersion(), jdk.getJavaHome()));
                    return jdk.getJavaHome();
                }
            } else {
                // With no selector options, the repository's own constraints decide which JDK is
                // chosen.
                progressBar.setExtraMessage("Checking for a compatible version of Java");
                JdkInstallation jdk = JdkInstallation.findJdk(versionConstraints, false);
                if (jdk.getJavaHome() != null) {
                    progressBar.intermediateResult(String.format("Selected a Java %d JDK (%s)", jdk.getVersion(), jdk.getJavaHome()));
                    return jdk.getJavaHome();
                }
            }
        } catch (NoMatchingJdkException e) {
            // Only a failed JDK search is converted; the original exception is kept as the cause.
            throw new CommandException("Could not find a version of Java that met the requirements of the repository",
                    e, "Install a JDK satisfying the requirements of the repository.");
        }
        // Reached only when findJdk returned an installation whose home is null.
        return null;
    }

    /**
     * Hand-written instead of a Lombok getter so that the debug flag is folded into the returned
     * options.
     */
    @Nullable
    public String getJvmOpts() {
        String opts = jvmOpts;
        if (jvmDebug != null) {
            // suspend=y makes the JVM wait for a debugger to attach, and address=*: listens on all
            // interfaces. For example, jvmOpts "-Xmx2g" with port 5005 yields "-Xmx2g
            // -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:5005".
            String debugOpt = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:" + jvmDebug;
            opts = opts == null ? debugOpt : opts + " " + debugOpt;
        }
        return opts;
    }

    /**
     * A picocli argument group, exclusive by default, so --java-home and --java-version can't both
     * be given.
     */
    public static class JavaSelector {
        @CommandLine.Option(names = "--java-home",
                description = "The path to the Java home directory that should be used to build the artifacts.\n\n" +
                              "Defaults to @|bold JAVA_HOME|@.")
        @Nullable
        @Getter
        private Path javaHome;

        @CommandLine.Option(names = "--java-version",
                description = "The version of the JDK which should be selected if multiple different JDKs are discovered.")
        @Nullable
        @Getter
        private Integer javaVersion;
    }
}

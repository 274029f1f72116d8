/*
 * Holds the two picocli options that pick a JDK for building: a Java home path and a version used
 * when several JDKs are found.
 */
package io.moderne.cli.commands;

import java.nio.file.Path;

import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine.Option;

public class JavaOptions$JavaSelector {

    /**
     * Null unless --java-home is passed; the help text names JAVA_HOME as the default.
     */
    @Nullable
    @Option(names = "--java-home", description = "The path to the Java home directory that should be used to build the artifacts.\n\n" +
            "Defaults to @|bold JAVA_HOME|@.")
    private Path javaHome;

    /**
     * Null unless --java-version is passed.
     */
    @Nullable
    @Option(names = "--java-version", description = "The version of the JDK which should be selected if multiple different JDKs are discovered.")
    private Integer javaVersion;

    public Path getJavaHome() {
        return javaHome;
    }

    public Integer getJavaVersion() {
        return javaVersion;
    }
}

/*
 * Subcommand java-home that locates the Java runtime, builds its lib/security/cacerts path, and
 * stores that path as the truststore in GlobalConfiguration. It throws a CommandException with a
 * hint for the user when no runtime is found or when the cacerts file does not exist.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.buildtool.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.CommandException;
import io.moderne.commons.GlobalConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;

@Command(name = "java-home",
        header = "Configures truststore to use the cacerts file in @|bold ${JAVA_HOME}/lib/security/cacerts|@.")
class TrustStoreEditFromJavaHome extends StandardCommand {
    @Override
    public void run() {
        printStep("Configuring the truststore");
        // An empty Optional becomes a CommandException whose second argument, rendered from Jansi
        // markup, tells the user to set JAVA_HOME.
        JavaRuntime javaRuntime = JavaRuntime.fromSystemProperty().orElseThrow(() ->
                new CommandException(
                        "Could not find a Java installation at JAVA_HOME",
                        Ansi.ansi().render("Set @|bold JAVA_HOME|@ to your java installation directory").toString()));
        // A null home at this point throws NullPointerException instead of a CommandException.
        Path javaHome = Objects.requireNonNull(javaRuntime.getJavaHome());
        Path trustStorePath = javaHome
                .resolve("lib")
                .resolve("security")
                .resolve("cacerts");
        // Only an existing file is saved; for example, a runtime at /opt/jdk needs
        // /opt/jdk/lib/security/cacerts to be present.
        if (Files.exists(trustStorePath)) {
            GlobalConfiguration.getInstance().setTrustStore(trustStorePath);
        } else {
            throw new CommandException("Could not find a valid truststore",
                    Ansi.ansi().render("Use @|bold keytool|@ to create your truststore").toString());
        }
    }
}

/*
 * Points the global trust store at the cacerts file of the Java installation that JavaHomeResolver
 * finds. The path is built as home/lib/security/cacerts and saved only when that file exists. If
 * no Java installation is found, or the file is missing, a CommandException with a hint is thrown
 * and the configuration is left unchanged.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.build.JavaHomeResolver;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.CommandException;
import io.moderne.commons.GlobalConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "java-home",
        header = "Configures trust store to use the cacerts file in @|bold ${JAVA_HOME}/lib/security/cacerts|@.")
class TrustStore$Edit$FromJavaHome extends StandardCommand {
    @Override
    public void run() {
        printStep("Configuring the trust store");
        JavaHomeResolver resolver = JavaHomeResolver.find()
                .orElseThrow(() -> new CommandException("Could not find a Java installation at JAVA_HOME",
                        Ansi.ansi().render("Set @|bold JAVA_HOME|@ to your java installation directory").toString()
                ));

        Path javaHome = Objects.requireNonNull(resolver.home());
        // For example, a home of /opt/jdk yields /opt/jdk/lib/security/cacerts.
        Path cacerts = javaHome.resolve("lib").resolve("security").resolve("cacerts");
        if (Files.exists(cacerts)) {
            GlobalConfiguration.getInstance().setTrustStore(cacerts);
        } else {
            throw new CommandException("Could not find a valid trust store",
                    Ansi.ansi().render("Use @|bold keytool|@ to create your trust store").toString()
            );
        }
    }
}

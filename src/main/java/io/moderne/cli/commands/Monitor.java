/*
 * Runs a blocking HTTP server that exposes a metrics scrape file to Prometheus. The command prints
 * where the endpoint lives, then starts a Takes server on the chosen port whose fork sends paths
 * matching /prometheus to an inner handler. That handler reads a text file under the CLI
 * configuration directory and returns it with the Prometheus text content type. Startup failures
 * are turned into CommandExceptions.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.takes.Request;
import org.takes.Response;
import org.takes.Take;
import org.takes.facets.fork.FkRegex;
import org.takes.facets.fork.TkFork;
import org.takes.http.Exit;
import org.takes.http.FtBasic;
import org.takes.rs.RsBuffered;
import org.takes.rs.RsText;
import org.takes.rs.RsWithHeader;

import picocli.CommandLine;

@CommandLine.Command(name = "monitor",
        header = "(INCUBATING) Launches an HTTP server used to monitor the CLI.",
        description = "This command will launch an HTTP server and block, so should be used in combination " +
                      "with backgrounding the process and redirecting its output as needed. " +
                      "The server will respond to GET requests on `http://localhost:<PORT>/prometheus` in the Prometheus exposition format."
)
public class Monitor extends StandardCommand {

    /**
     * Picocli parses this into an int, and 8080 applies when the flag is omitted.
     */
    @CommandLine.Option(names = "--port", description = "The port to listen on. Default is 8080.", defaultValue = "8080")
    int port;

    @Override
    public void run() {
        // BindException extends IOException, so it must be caught first to get the port-in-use
        // message.
        try {
            printStep("Starting monitoring server on port " + port);
            // These lines go to the command line's configured output stream, so tests or callers
            // that redirect it capture them.
            spec.commandLine().getOut().println("A Prometheus endpoint is available at http://localhost:" + port + "/prometheus");
            spec.commandLine().getOut().println("This is an incubating feature. The command structure may change in future releases.");

            // Exit.NEVER keeps the server running until the process is stopped.
            new FtBasic(new TkFork(new FkRegex("/prometheus", new PrometheusTake())), port).start(Exit.NEVER);

        } catch (BindException e) {
            throw new CommandException("Port " + port + " is already in use", e);
        } catch (IOException e) {
            throw new CommandException("Unable to start the monitoring server. " + e.getMessage(), e);
        }
    }

    /**
     * Resolves the file path once, when the handler is created, and reuses it for every request.
     */
    private static class PrometheusTake implements Take {
        /**
         * The file is checked on every request. When it is absent, the response has an empty body.
         */
        private Path metricsFile = ConfigurationDirectory.dotModerne().resolve("metrics").resolve("scrape.txt");

        @Override
        public Response act(final Request req) throws IOException {
            // The version=0.0.4 parameter marks the Prometheus text exposition format that
            // scrapers expect.
            return new RsWithHeader(
                    Files.exists(metricsFile) ? new RsBuffered(new RsText(Files.newInputStream(metricsFile))) : new RsText(),
                    "Content-Type",
                    "text/plain; version=0.0.4; charset=utf-8"
            );
        }
    }
}

/*
 * Tests the monitor command, which serves the metrics scrape file over HTTP, and the metrics
 * recording that writes that file. A MetricsRecorder opened for a command collects meters in its
 * registry; once it is closed, metrics/scrape.txt under the configuration directory holds them. A
 * scope opened on the recorder gives a path where a child registry writes its own metrics file,
 * and those values are added into the same scrape file. The monitor runs on a daemon thread, and
 * the test polls until it answers.
 */
package io.moderne.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.metrics.series.MetricsRecorder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class MonitorTest {

    @TempDir
    Path home;

    @BeforeEach
    void userHome() {
        System.setProperty("user.home", home.toString());
        ConfigurationDirectory.setRootDir(null);
    }

    /**
     * Returns the first line that starts with prefix, or null when no line does.
     */
    private static String line(String text, String prefix) {
        return text.lines().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    void servesTheScrapeFileABuildRecorded() throws Exception {
        Path dotModerne = ConfigurationDirectory.dotModerne();
        // The recorder closes before the server starts, so the scrape file is complete when the
        // monitor serves it.
        try (MetricsRecorder recorder = new MetricsRecorder(dotModerne, Tags.of("command", "build")).start()) {
            // Inserting a build with the recorder's registry records the build's timing meter; the
            // tool version given in the record shows up later in the build_tool label as maven
            // 3.9.9.
            new ActivityLog().insert(new ActivityLog.Build("20260101000000-abcde", null, "github.com/acme/one", "acme/one", "main",
                    ActivityLog.Outcome.Success, Duration.ofSeconds(3), Duration.ZERO, "3.9.9", null, 4, 100,
                    home.resolve("build")), recorder.getRegistry());
        }

        int port;
        // Opening a socket on port 0 lets the system pick a free port; the socket is closed at
        // once so the monitor can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StringWriter out = new StringWriter();
        // execute keeps serving and does not return, so it runs on its own thread; the daemon flag
        // keeps that thread from holding the JVM open after the test.
        Thread server = new Thread(() -> new CommandLine(new Monitor()).setOut(new PrintWriter(out, true))
                .execute("--port", String.valueOf(port)));
        server.setDaemon(true);
        server.start();

        HttpResponse<String> response = null;
        // Up to 100 tries spaced 100 ms apart gives the server about ten seconds to start
        // listening; only a refused connection is retried, and any other error fails the test.
        for (int i = 0; i < 100 && response == null; i++) {
            try {
                response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/prometheus")).build(), HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(response);
        assertEquals(200, response.statusCode());
        // The response body must match the file on disk exactly.
        assertEquals(Files.readString(dotModerne.resolve("metrics/scrape.txt")), response.body());
        String count = line(response.body(), "moderne_cli_build_seconds_count{");
        // A count ending in 1.0 means exactly the one build inserted above was recorded, labelled
        // with its command and build tool.
        assertTrue(count != null && count.contains("build_tool=\"maven 3.9.9\"") && count.contains("command=\"build\"")
                   && count.endsWith(" 1.0"), response.body());
        assertTrue(out.toString().contains("A Prometheus endpoint is available at http://localhost:" + port + "/prometheus"), out.toString());
    }

    @Test
    void stepMetricsFilesAndEarlierCommandsAddUp() throws Exception {
        Path dotModerne = ConfigurationDirectory.dotModerne();
        // Two separate recorder sessions run here, each with one scope whose child registry counts
        // 5 lst.sources and whose recorder counts one mod.steps.
        for (int command = 0; command < 2; command++) {
            try (MetricsRecorder recorder = new MetricsRecorder(dotModerne, Tags.of("command", "build")).start();
                 var scope = recorder.openScope(home.resolve("step" + command).resolve("metrics.txt"))) {
                // A build step's child process writes its own metrics file, as the build plugins do.
                PrometheusMeterRegistry child = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
                child.counter("lst.sources").increment(5);
                // The child registry writes to the path the scope gives, as a build step's process
                // would write its own file.
                try (var writer = new ScheduledPrometheusMeterRegistryWriter(scope.getPath(), child).start()) {
                    recorder.getRegistry().counter("mod.steps").increment();
                }
            }
        }
        String scrape = Files.readString(dotModerne.resolve("metrics/scrape.txt"));
        // 5 from each of the two sessions gives 10.0, so the scrape file sums the step files of
        // earlier commands rather than keeping only the last one.
        assertEquals("lst_sources_total 10.0", line(scrape, "lst_sources_total"), scrape);
        // One step per session gives 2.0 in total.
        assertTrue(line(scrape, "mod_steps_total{").endsWith(" 2.0"), scrape);
    }

    @Test
    void aPortInUseIsRefused() throws Exception {
        // Keeping the socket open for the whole run holds the port taken, so the monitor must fail
        // with exit code -1 and name the port.
        try (ServerSocket taken = new ServerSocket(0)) {
            String out = ListRepositoriesTest.run(new Monitor(), -1, "--port", String.valueOf(taken.getLocalPort()));
            assertTrue(out.contains("Port " + taken.getLocalPort() + " is already in use"), out);
        }
    }
}

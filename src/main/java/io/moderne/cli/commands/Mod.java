/*
 * Entry point of the mod command line: it declares the subcommands, prepares process-wide
 * settings, then hands the arguments to picocli and exits with its code. Before parsing it sets
 * logging and picocli properties, ANSI detection, and a Unirest HTTP client. That client uses the
 * configured truststore, retries gateway timeouts, and uses the configured proxy. The ANSI and
 * HTTP setup is skipped for generate-completion, and the HTTP setup is also skipped for "config
 * http trust-store" and "config http proxy".
 */
package io.moderne.cli.commands;

import io.moderne.cli.commands.audit.Audit;
import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.Config;
import io.moderne.cli.commands.devcenter.DevCenter;
import io.moderne.cli.commands.git.Git;
import io.moderne.cli.commands.log.Log;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.HttpProxy;

import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import kong.unirest.Unirest;
import kong.unirest.apache.ApacheClient;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.fusesource.jansi.Ansi;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;

import picocli.AutoComplete;
import picocli.CommandLine;

@CommandLine.Command(
        name = "mod",
        description = "Automated code remediation.",
        resourceBundle = "moderne-cli",
        version = "${bundle:cli.version}",
        synopsisHeading = "",
        commandListHeading = "@|bold,underline Commands|@:%n%n",
        subcommands = {
                Afterburner.class,
                Audit.class,
                Build.class,
                Clean.class,
                Config.class,
                DevCenter.class,
                Exec.class,
                Git.class,
                Log.class,
                ListRepositories.class,
                Monitor.class,
                Publish.class,
                Run.class,
                RunHistory.class,
                Study.class,
                AutoComplete.GenerateCompletion.class,
        }
)
@SuperBuilder
@NoArgsConstructor
public class Mod extends StandardCommand {

    @CommandLine.Option(names = "--version", versionHelp = true, description = "Display version info.")
    boolean versionHelpRequested;

    public static void main(String[] args) {
        // Set before any logging or picocli class reads them.
        System.setProperty("slf4j.internal.verbosity", "WARN");
        System.setProperty("picocli.disable.closures", "true");

        // Completion-script generation skips ANSI detection and all HTTP setup.
        if (args.length < 1 || !args[0].equals("generate-completion")) {
            // ANSI output stays on unless the Jansi disable property is true or the CI environment
            // read from the process environment is Jenkins.
            Ansi.setDetector(() -> !Boolean.getBoolean(Ansi.DISABLE) && !(BuildEnvironment.build(System::getenv) instanceof JenkinsBuildEnvironment));

            // Configure http client for use by Unirest
            // Explicitly don't configure if these commands need to live edit the configuration at runtime
            // - truststore commands may set a truststore which then won't work until the next mod invocation
            // - proxy may similarly not be applicable until the next invocation
            if (args.length <= 2 || !"config".equals(args[0]) || !"http".equals(args[1]) || (!"trust-store".equals(args[2]) && !"proxy".equals(args[2]))) {
                // The client built here serves every Unirest call made later in this process.
                CloseableHttpClient httpClient = HttpClients.custom()
                        .setSSLContext(buildSslContext())
                        .setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy() {
                            @Override
                            public boolean retryRequest(final HttpResponse response, final int executionCount,
                                                        final HttpContext context) {
                                int statusCode = response.getStatusLine().getStatusCode();
                                // executionCount counts the attempts so far, so a 504 is retried
                                // while it is below 10: at most nine retries, each one second
                                // apart. Any other status is not retried by this strategy.
                                return statusCode == 504 && executionCount < 10;
                            }

                            @Override
                            public long getRetryInterval() {
                                return 1000;
                            }
                        })
                        .build();
                // reset clears earlier Unirest settings before the custom client and automatic
                // retries are applied.
                Unirest.config()
                        .reset()
                        .httpClient(ApacheClient.builder(httpClient))
                        .retryAfter(true)
                        .automaticRetries(true);

                BuildPartitionConfig config = BuildPartitionConfig.getInstance();
                HttpProxy proxy = config.httpProxy().get();
                if (proxy != null) {
                    // A proxy given without a port uses port 80.
                    Unirest.config().proxy(proxy.getHost(), proxy.getPort() == null ? 80 : proxy.getPort());
                }
            }
        }

        StandardCommand mod = new Mod();
        CommandLine cmd = new CommandLine(mod)
                .setCaseInsensitiveEnumValuesAllowed(true);

        // Parsing here only decides whether to print the banner before help or version output. A
        // ParameterException is ignored because execute below parses again and reports it.
        if (mod.bannerEnabled()) {
            try {
                CommandLine.ParseResult res = cmd.parseArgs(args);
                if (res.isUsageHelpRequested() || res.isVersionHelpRequested()) {
                    printBanner();
                }
            } catch (CommandLine.ParameterException ignored) {
            }
        }

        // The process exit status is the code the chosen subcommand returns through picocli.
        System.exit(cmd.execute(args));
    }

    // Loads the configured truststore, with its password when one is set; with no truststore, the
    // context is built without custom trust material. Any failure is wrapped in a
    // RuntimeException, which ends main before a command runs.
    private static SSLContext buildSslContext() {
        BuildPartitionConfig config = BuildPartitionConfig.getInstance();
        SSLContextBuilder builder = new SSLContextBuilder();
        Path truststore = config.truststorePath().get();
        String password = config.truststorePassword().get();
        try {
            if (truststore != null) {
                builder.loadTrustMaterial(truststore.toFile(), password != null ? password.toCharArray() : null);
            }
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

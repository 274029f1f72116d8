/*
 * Runs the `mod config` command tree in-process through picocli and checks both what each command
 * prints and exits with and what the stored configuration returns afterwards. Each test gets its
 * own temporary directory as user.home, and the configuration root is reset before every test so
 * settings are written under that directory. The `config` helper runs one command line and asserts
 * its exit code, and `contains` checks the captured text. Most tests edit a setting, read it back
 * through BuildPartitionConfig, ConfigAccessor or GlobalConfiguration, show it, then delete it.
 * Failure cases check that a rejected edit leaves nothing stored.
 */
package io.moderne.cli.commands.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigAccessor;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.stubs.TenantServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * `mod config` as Config joins it, against a temporary user.home.
 */
class ConfigTest {

    /**
     * JUnit gives each test method a new directory here and removes it afterwards; it serves as
     * user.home and holds the fixture files.
     */
    @TempDir
    Path home;

    @BeforeEach
    void userHome() {
        System.setProperty("user.home", home.toString());
        // Passing null resets the configuration root together with the user.home change above, so
        // the directory found by getRootDir belongs to this test's home.
        ConfigurationDirectory.setRootDir(null);
    }

    /**
     * A new CommandLine over a new Config is built for every call, so options parsed by one
     * command do not carry into the next.
     */
    static String config(int expectedExit, String... args) {
        StringWriter out = new StringWriter();
        CommandLine cmd = new CommandLine(new Config());
        cmd.setOut(new PrintWriter(out));
        // stdout and stderr share one buffer, so callers match a message without knowing which
        // stream it was written to.
        cmd.setErr(new PrintWriter(out));
        // execute returns the exit code instead of ending the JVM; failures in these tests come
        // back as -1, and picocli usage errors as 2.
        int exit = cmd.execute(args);
        // The captured output is the assertion message, so a wrong exit code shows what the
        // command printed.
        assertEquals(expectedExit, exit, out.toString());
        return out.toString();
    }

    /**
     * Each part is checked on its own, so the order of the parts in the output is not tested.
     */
    static void contains(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "expected '" + part + "' in:\n" + out);
        }
    }

    // job 20
    @Test
    void tenantTokenCheckedThenSavedShownRemoved() throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed so that TenantServer
        // can listen on that number.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The data file lists exactly one token, which is the one the server accepts in the edit
        // below.
        Path data = Files.writeString(home.resolve("tenant.json"),
                "{\"tokens\": [{\"token\": \"good-token\", \"id\": \"1\", \"description\": \"tests\", \"created\": \"2025-01-01T00:00:00Z\"}]}");
        // main returns while the server keeps answering, since the commands below depend on it
        // responding.
        TenantServer.main(new String[]{Integer.toString(port), data.toString()});
        // Both hosts point at the same server but are spelled differently, so the assertions below
        // can tell which value was stored as the host and which as the API host.
        String ui = "http://localhost:" + port, api = "http://127.0.0.1:" + port;

        // The server refuses an unknown token, so edit exits -1; the show that follows proves the
        // refused tenant was not saved.
        contains(config(-1, "moderne", "edit", ui, "--api", api, "--token", "refused-token"), "Invalid API Token");
        contains(config(0, "moderne", "show"), "There is no currently configured Moderne tenant.");

        config(0, "moderne", "edit", ui, "--api", api, "--token", "good-token");
        Tenant tenant = BuildPartitionConfig.getInstance().tenant().get();
        assertEquals(ui, tenant.getHost().toString());
        assertEquals(api, tenant.getApiHost().toString());
        assertEquals("good-token", tenant.getApiToken());
        // No SSL option was passed to edit, and show reports certificate validation as enabled.
        contains(config(0, "moderne", "show"), "API calls to Moderne will be directed to", ui, "SSL certificate validation is enabled.");

        // `local` replaces only the API host with port 8080 on localhost.
        config(0, "moderne", "local");
        assertEquals("http://localhost:8080", BuildPartitionConfig.getInstance().tenant().get().getApiHost().toString());

        config(0, "moderne", "delete");
        assertNull(BuildPartitionConfig.getInstance().tenant().get());
    }

    @Test
    void unreachableTenantIsNotSaved() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens on the freed port, so the token check cannot connect; this gives a
        // distinct message from a refused token, and still nothing is stored.
        contains(config(-1, "moderne", "edit", "http://127.0.0.1:" + port, "--token", "t"),
                "Unable to verify token because Moderne is unreachable");
        assertNull(BuildPartitionConfig.getInstance().tenant().get());
    }

    // job 21
    @Test
    void proxyReadByTheHttpSetUp() throws Exception {
        // An existing but empty settings file is saved into like a missing one.
        Files.writeString(Files.createDirectories(ConfigurationDirectory.getRootDir()).resolve("moderne.yml"), "");
        // The edit writes into the empty moderne.yml created above, and the values are then read
        // back through BuildPartitionConfig.
        config(0, "http", "proxy", "edit", "--host", "proxy.example.com", "--port", "3128");
        assertEquals("proxy.example.com", BuildPartitionConfig.getInstance().httpProxy().get().getHost());
        assertEquals(3128, BuildPartitionConfig.getInstance().httpProxy().get().getPort());
        // show prints host and port joined by a colon.
        contains(config(0, "http", "proxy", "show"), "proxy.example.com:3128");

        config(0, "http", "proxy", "delete");
        assertNull(BuildPartitionConfig.getInstance().httpProxy().get());
        contains(config(0, "http", "proxy", "show"), "There is no currently configured proxy setting.");

        // A port above 65535 fails with exit -1 and a message naming http.proxyPort.
        contains(config(-1, "http", "proxy", "edit", "--host", "127.0.0.1", "--port", "70000"), "http.proxyPort must be 65535 or less");
        // The proxy was deleted just before this, so a null here shows the rejected edit wrote
        // nothing.
        assertNull(BuildPartitionConfig.getInstance().httpProxy().get());
    }

    // job 22
    @Test
    void trustStoreReadByTheSslSetUp() throws Exception {
        // An empty file is enough for file mode here; edit succeeds without the store content
        // being checked by these assertions.
        Path store = Files.writeString(home.resolve("store.p12"), "");
        config(0, "http", "trust-store", "edit", "file", store.toString(), "--password", "secret", "--type", "PKCS12");
        assertEquals(store, BuildPartitionConfig.getInstance().truststorePath().get());
        assertEquals("secret", BuildPartitionConfig.getInstance().truststorePassword().get());
        // The six-character password is shown as seven asterisks, so the mask does not follow the
        // password's length.
        contains(config(0, "http", "trust-store", "show"), "truststore type is PKCS12", "truststore password is *******");

        // java-home mode stores the path lib/security/cacerts under the java.home property.
        config(0, "http", "trust-store", "edit", "java-home");
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        assertEquals(cacerts, BuildPartitionConfig.getInstance().truststorePath().get());

        config(0, "http", "trust-store", "edit", "system");
        // Switching to system mode clears the password left over from file mode.
        assertNull(BuildPartitionConfig.getInstance().truststorePassword().get());

        config(0, "http", "trust-store", "delete");
        assertNull(BuildPartitionConfig.getInstance().truststorePath().get());
        contains(config(0, "http", "trust-store", "show"), "There is no currently configured truststore file.");
    }

    @Test
    void javaHomeWithoutCacertsOrJava() throws Exception {
        String javaHome = System.getProperty("java.home");
        // This builds a fake JDK with bin/java (a link to the real one) but no
        // lib/security/cacerts.
        Path noCacerts = Files.createDirectories(home.resolve("jdk/bin"));
        Files.createSymbolicLink(noCacerts.resolve("java"), Paths.get(javaHome, "bin", "java"));
        try {
            System.setProperty("java.home", noCacerts.getParent().toString());
            // With java present but no cacerts, the error names the exact cacerts path that was
            // expected.
            contains(config(-1, "http", "trust-store", "edit", "java-home"),
                    "Could not find a valid truststore at " + noCacerts.getParent().resolve("lib/security/cacerts"));
            System.setProperty("java.home", Files.createDirectories(home.resolve("empty")).toString());
            // A directory without bin/java fails earlier, with the missing-installation message
            // instead of the truststore one.
            contains(config(-1, "http", "trust-store", "edit", "java-home"), "Could not find a Java installation at JAVA_HOME");
        } finally {
            // java.home is restored even when an assertion fails, so later tests see the real JDK.
            System.setProperty("java.home", javaHome);
        }
        // Neither failed edit stored a truststore path.
        assertNull(BuildPartitionConfig.getInstance().truststorePath().get());
    }

    // job 23
    @Test
    void environmentList() {
        String out = config(0, "environment", "list");
        // The expected text depends on whether a build environment is detected, so the test passes
        // both on a developer machine and under a build server.
        contains(out, GlobalConfiguration.getInstance().getBuildEnvironment() == null ?
                "Running on a local developer machine" : "build environment");
    }

    // job 24
    @Test
    void artifactRepositoryReadByPublish() {
        // User and password are given separately and stored as a Basic authorization value,
        // checked below.
        config(0, "artifacts", "edit", "http://127.0.0.1:8081/lsts", "--user", "u", "--password", "p");
        ArtifactStore store = ConfigAccessor.get().artifacts().get();
        assertEquals("http://127.0.0.1:8081/lsts", store.getRemote().getUrl().toString());
        assertEquals("Basic dTpw", store.getRemote().getAuthorization());
        contains(config(0, "artifacts", "show"), "http://127.0.0.1:8081/lsts");

        // A second edit replaces the URL, takes the authorization value verbatim instead of user
        // and password, and sets skip-SSL.
        config(0, "artifacts", "edit", "http://127.0.0.1:8081/other", "--authorization", "Bearer x", "--skip-ssl");
        assertEquals("Bearer x", ConfigAccessor.get().artifacts().get().getRemote().getAuthorization());
        assertTrue(ConfigAccessor.get().artifacts().get().getRemote().isSkipSsl());

        config(0, "artifacts", "delete");
        assertNull(ConfigAccessor.get().artifacts().get());
        contains(config(0, "artifacts", "show"), "There is no currently configured artifact repository.");
        // Exit 2 is picocli's usage-error code: edit with only a URL and no credentials is
        // rejected while parsing, before anything is saved.
        contains(config(2, "artifacts", "edit", "http://127.0.0.1:8081/lsts"), "Missing required argument");
    }

    // job 25
    @Test
    void jdkPathsAddedListedRemoved() throws Exception {
        Path jdks = Files.createDirectories(home.resolve("jdks"));
        // The link points at the running JDK, so list reports that runtime's feature version.
        Files.createSymbolicLink(jdks.resolve("my-jdk"), Paths.get(System.getProperty("java.home")));

        config(0, "java", "edit", jdks.toString());
        // The configured value is the parent directory, stored as a list of one path, and list
        // finds the JDK inside it.
        assertEquals(List.of(jdks), BuildPartitionConfig.getInstance().jdkPaths().get());
        contains(config(0, "java", "list"), "Java " + Runtime.version().feature() + " JDK was found at " + jdks.resolve("my-jdk"));

        config(0, "java", "delete");
        assertNull(BuildPartitionConfig.getInstance().jdkPaths().get());
    }

    // job 26
    @Test
    void mavenSettingsReadByTheMavenStep() throws Exception {
        Path settings = Files.writeString(home.resolve("settings.xml"), "<settings/>");
        config(0, "maven", "settings", "edit", settings.toString());
        assertEquals(settings, BuildPartitionConfig.getInstance().mavenSettings().get());
        contains(config(0, "maven", "settings", "show"), "A maven settings file has been configured");

        config(0, "maven", "settings", "delete");
        assertNull(BuildPartitionConfig.getInstance().mavenSettings().get());
        contains(config(0, "maven", "settings", "show"), "There is no currently configured Maven settings.");
    }

    @Test
    void mavenSettingsThatCannotBeFound() {
        // edit accepts a path that does not exist; the check happens only in show, which then
        // exits -1.
        config(0, "maven", "settings", "edit", home.resolve("missing.xml").toString());
        contains(config(-1, "maven", "settings", "show"), "Maven settings file does not exist");

        // A ${...} value is kept as a reference to an environment variable; this name is chosen so
        // that it is unset, and show reports it as missing.
        config(0, "maven", "settings", "edit", "${NO_SUCH_SETTINGS_VARIABLE}");
        contains(config(-1, "maven", "settings", "show"), "Configured via environment variable",
                "Missing maven settings environment variable NO_SUCH_SETTINGS_VARIABLE");
    }

    @Test
    void mavenPlugin() {
        // With no --version, show reports Maven's RELEASE metaversion.
        config(0, "maven", "plugin", "edit");
        contains(config(0, "maven", "plugin", "show"), "Using the RELEASE version of moderne-lst-maven-plugin");
        config(0, "maven", "plugin", "edit", "--version", "1.2.3");
        // Plugin versions are read back from GlobalConfiguration, not from BuildPartitionConfig.
        assertEquals("1.2.3", GlobalConfiguration.getInstance().getMavenPluginVersion());
        config(0, "maven", "plugin", "delete");
        assertNull(GlobalConfiguration.getInstance().getMavenPluginVersion());
    }

    // job 27
    @Test
    void gradlePlugin() {
        config(0, "gradle", "plugin", "edit", "--version", "2.0.0", "--repository-url", "http://127.0.0.1:8081/maven");
        assertEquals("2.0.0", GlobalConfiguration.getInstance().getGradlePluginVersion());
        contains(config(0, "gradle", "plugin", "show"), "Using the 2.0.0 version of moderne-lst-gradle-plugin",
                "Using http://127.0.0.1:8081/maven to resolve");

        // edit with no options resets both values: Gradle's latest.release version and the default
        // repositories.
        config(0, "gradle", "plugin", "edit");
        contains(config(0, "gradle", "plugin", "show"), "Using the latest.release version",
                "Using Maven Central and OSS Sonatype to resolve");

        config(0, "gradle", "plugin", "delete");
        assertNull(GlobalConfiguration.getInstance().getGradlePluginVersion());
    }
}

/*
 * Defines each setting as a Property bound to a key of the global configuration file, and holds
 * the conversions between stored YAML values and typed values. The composite keys TENANT,
 * HTTP_PROXY and USER load and save several simple sub-properties together. Path, list and timeout
 * keys are built by the private factories near the end. The accessor methods return the same
 * instances under the names the config commands use. Maven settings are resolved as they are read,
 * through resolveMavenSettings, which can fail the command.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.GitRemote;

/**
 * Every setting of the CLI, each one a key of the global configuration file
 * ({@code ~/.moderne/cli/moderne.yml}, see {@link Property#getGlobalConfig()}). The config commands
 * write these keys, and BuildPartitionConfig, ConfigAccessor and GlobalConfiguration read the same
 * ones. Dotted names nest in the YAML, so "http.proxyHost" is {@code http: {proxyHost: ...}}.
 */
public final class ConfigKeys {
    /**
     * Only static keys live here, so no instance is ever made.
     */
    private ConfigKeys() {
    }

    /**
     * Stored as four sub-keys under "tenant"; a tenant exists only when tenant.host is set.
     */
    public static final Property<Tenant> TENANT = new Property<Tenant>() {
        final UriProperty host = new UriProperty("tenant.host");
        final UriProperty apiHost = new UriProperty("tenant.apiHost");
        final StringProperty authorization = new StringProperty("tenant.authorization");
        final BooleanProperty skipSsl = new BooleanProperty("tenant.skipSsl");

        @Override
        protected @Nullable Tenant load(Path configFile) {
            URI h = host.load(configFile);
            // Without a host, the other tenant keys are ignored even when they are present.
            if (h == null) {
                return null;
            }
            URI api = apiHost.load(configFile);
            // apiHost and authorization may stay null, and a missing skipSsl reads as false.
            return new Tenant(toUrl(h), api == null ? null : toUrl(api), authorization.load(configFile),
                    Boolean.TRUE.equals(skipSsl.load(configFile)));
        }

        @Override
        protected void save(@Nullable Tenant tenant, Path configFile) {
            // Saving null writes null to all four sub-keys rather than to the host alone.
            host.save(tenant == null ? null : toUri(tenant.getHost()), configFile);
            apiHost.save(tenant == null ? null : toUri(tenant.getApiHost()), configFile);
            authorization.save(tenant == null ? null : tenant.getAuthorization(), configFile);
            skipSsl.save(tenant == null ? null : tenant.isSkipSsl(), configFile);
        }
    };

    public static final StringProperty LICENSE_KEY = new StringProperty("license.key");

    /**
     * Held as two sub-keys, http.proxyHost and http.proxyPort.
     */
    public static final Property<HttpProxy> HTTP_PROXY = new Property<HttpProxy>() {
        final StringProperty host = new StringProperty("http.proxyHost");
        // The port is bounded to 1 through 65535, the range of TCP ports.
        final IntegerProperty port = new IntegerProperty("http.proxyPort", 1, 65535);

        @Override
        protected @Nullable HttpProxy load(Path configFile) {
            String h = host.load(configFile);
            // The host alone decides whether a proxy is configured; the port is passed on as
            // loaded, possibly null.
            return h == null ? null : new HttpProxy(h, port.load(configFile));
        }

        @Override
        protected void save(@Nullable HttpProxy proxy, Path configFile) {
            // The port is checked as it is saved, so it goes first: a refused port saves no host.
            port.save(proxy == null ? null : proxy.getPort(), configFile);
            host.save(proxy == null ? null : proxy.getHost(), configFile);
        }
    };

    /**
     * Saved as an absolute path through pathProperty, while the type, provider and password keys
     * below stay plain strings.
     */
    public static final Property<Path> TRUST_STORE = pathProperty("javax.net.ssl.trustStore");
    public static final StringProperty TRUST_STORE_TYPE = new StringProperty("javax.net.ssl.trustStoreType");
    public static final StringProperty TRUST_STORE_PROVIDER = new StringProperty("javax.net.ssl.trustStoreProvider");
    public static final StringProperty TRUST_STORE_PASSWORD = new StringProperty("javax.net.ssl.trustStorePassword");

    public static final Property<Path> KEY_STORE = pathProperty("javax.net.ssl.keyStore");
    public static final StringProperty KEY_STORE_TYPE = new StringProperty("javax.net.ssl.keyStoreType");
    public static final StringProperty KEY_STORE_PROVIDER = new StringProperty("javax.net.ssl.keyStoreProvider");
    public static final StringProperty KEY_STORE_PASSWORD = new StringProperty("javax.net.ssl.keyStorePassword");

    /**
     * The active user, a name and an email that are stored together.
     */
    public static final Property<User> USER = new Property<User>() {
        final StringProperty name = new StringProperty("user.name");
        final StringProperty email = new StringProperty("user.email");

        @Override
        protected @Nullable User load(Path configFile) {
            String n = name.load(configFile);
            String e = email.load(configFile);
            // Both name and email must be present; a lone name or a lone email loads as no user.
            return n == null || e == null ? null : new User(n, e);
        }

        @Override
        protected void save(@Nullable User user, Path configFile) {
            name.save(user == null ? null : user.getName(), configFile);
            email.save(user == null ? null : user.getEmail(), configFile);
        }
    };

    /**
     * The repository LSTs are published to and downloaded from.
     */
    public static final Property<ArtifactStore> ARTIFACTS = new ArtifactStoreProperty("artifacts");

    /**
     * The settings.xml location exactly as it was given, possibly an environment variable reference
     * such as {@code ${M2_SETTINGS}}. {@link #MAVEN_SETTINGS} reads the same key as a file.
     */
    public static final StringProperty MAVEN_SETTINGS_LOCATION = new StringProperty("maven.settings");
    /**
     * Shares its key with MAVEN_SETTINGS_LOCATION but reads it through resolveMavenSettings.
     * Reading can therefore throw CommandException for an unset variable or a missing file. Saving
     * writes the path's string form.
     */
    public static final Property<Path> MAVEN_SETTINGS = new ObjectProperty<String, Path>("maven.settings",
            (name, location) -> resolveMavenSettings(location), Path::toString);
    public static final StringProperty MAVEN_PLUGIN_VERSION = new StringProperty("maven.plugin.version");
    public static final Property<List<String>> MAVEN_ARGUMENTS = listProperty("maven.build.arguments", Function.identity(), Function.identity());

    public static final StringProperty GRADLE_PLUGIN_VERSION = new StringProperty("gradle.plugin.version");
    public static final StringProperty GRADLE_PLUGIN_REPOSITORY = new StringProperty("gradle.plugin.repository");
    public static final Property<List<String>> GRADLE_ARGUMENTS = listProperty("gradle.build.arguments", Function.identity(), Function.identity());
    public static final StringProperty GRADLE_ROOT = new StringProperty("gradle.root");

    /**
     * Saved absolute and normalized: with working directory /work, "jdks/../jdk17" is stored as
     * "/work/jdk17". Reading applies Paths.get to the text unchanged.
     */
    public static final Property<List<Path>> JDK_LOCATIONS = listProperty("jdk.locations", Paths::get,
            path -> path.toAbsolutePath().normalize().toString());
    public static final StringProperty SELECTED_JDK = new StringProperty("java.selectedJdk");
    public static final Property<List<String>> JVM_OPTIONS = listProperty("java.jvmOptions", Function.identity(), Function.identity());

    public static final StringProperty BAZEL_EXECUTABLE = new StringProperty("bazel.executable");
    public static final Property<List<String>> BAZEL_ARGUMENTS = listProperty("bazel.build.arguments", Function.identity(), Function.identity());
    public static final StringProperty BAZEL_RULE = new StringProperty("bazel.build.rule");

    /**
     * Styles that override the ones detected when LSTs are produced.
     */
    public static final StringProperty ACTIVE_STYLES = new StringProperty("build.activeStyles");

    public static final StringProperty DOTNET_VERSION = new StringProperty("dotnet.version");
    public static final Property<List<Path>> DOTNET_INSTALLATIONS = listProperty("dotnet.installations", Paths::get,
            path -> path.toAbsolutePath().normalize().toString());

    public static final Property<Duration> BUILD_TIMEOUT = timeout("build.timeout");
    public static final Property<Duration> BAZEL_TIMEOUT = timeout("bazel.timeout");
    public static final Property<Duration> DOTNET_TIMEOUT = timeout("dotnet.timeout");
    public static final Property<Duration> RUN_TIMEOUT = timeout("run.timeout");

    /**
     * Read with GitProtocol.valueOf, so a stored name must match a constant exactly, such as
     * "SSH"; any other name throws IllegalArgumentException.
     */
    public static final Property<List<GitProtocol>> CLONE_PROTOCOLS = listProperty("clone.protocols", GitProtocol::valueOf, GitProtocol::name);

    /**
     * Each remote is stored as a map with uri, service and alternateUris entries, converted by
     * readScmRemote and writeScmRemote.
     */
    public static final Property<List<ScmRemoteConfig>> SCM_REMOTES = new ObjectProperty<List<Map<String, Object>>, List<ScmRemoteConfig>>(
            "scm.remotes",
            (name, remotes) -> remotes.stream().map(ConfigKeys::readScmRemote).collect(Collectors.toList()),
            remotes -> remotes.stream().map(ConfigKeys::writeScmRemote).collect(Collectors.toList()));
    /**
     * Older lists of GitLab and Bitbucket base URLs; GitRemoteParseService moves them into
     * {@link #SCM_REMOTES}.
     */
    public static final Property<List<String>> GITLAB_REMOTES = listProperty("scm.gitlab.baseUrls", Function.identity(), Function.identity());
    public static final Property<List<String>> BITBUCKET_REMOTES = listProperty("scm.bitbucket.baseUrls", Function.identity(), Function.identity());

    // The keys as the config commands name them.

    public static Property<HttpProxy> httpProxy() {
        // Returns the same instance as the constant, as each accessor below does.
        return HTTP_PROXY;
    }

    public static Property<Path> trustStore() {
        return TRUST_STORE;
    }

    public static Property<String> trustStoreType() {
        return TRUST_STORE_TYPE;
    }

    public static Property<String> trustStoreProvider() {
        return TRUST_STORE_PROVIDER;
    }

    public static Property<String> trustStorePassword() {
        return TRUST_STORE_PASSWORD;
    }

    public static Property<Path> keyStore() {
        return KEY_STORE;
    }

    public static Property<String> keyStoreType() {
        return KEY_STORE_TYPE;
    }

    public static Property<String> keyStoreProvider() {
        return KEY_STORE_PROVIDER;
    }

    public static Property<String> keyStorePassword() {
        return KEY_STORE_PASSWORD;
    }

    public static Property<List<GitProtocol>> cloneProtocols() {
        return CLONE_PROTOCOLS;
    }

    public static Property<List<Path>> dotNetInstallations() {
        return DOTNET_INSTALLATIONS;
    }

    public static Property<String> bazelRule() {
        return BAZEL_RULE;
    }

    /**
     * A value that is wholly an environment variable reference ("$M2_SETTINGS" or "${M2_SETTINGS}")
     * names the variable holding the path. A leading "~/" is the user's home. The file must exist.
     */
    public static final Pattern ENV_REFERENCE = Pattern.compile("^\\$\\{?([^${}]+)}?$");

    static Path resolveMavenSettings(String location) {
        // Starts as the value as given, and is replaced by the variable's value when the value is
        // a reference; for "${M2_SETTINGS}" the group is M2_SETTINGS.
        String path = location;
        Matcher matcher = ENV_REFERENCE.matcher(location);
        if (matcher.matches()) {
            String variable = matcher.group(1);
            path = System.getenv(variable);
            // An unset variable stops the command with two suggested remedies instead of falling
            // back to the literal text.
            if (path == null) {
                throw new CommandException("Missing maven settings environment variable " + variable,
                        Ansi.ansi().render("Set environment variable @|bold " + variable + "|@ to a valid maven settings.xml path").toString(),
                        Ansi.ansi().render("Run @|bold mod config maven settings edit|@ with a new environment variable or valid path").toString());
            }
        }
        // "~/m2/settings.xml" becomes the home directory followed by "/m2/settings.xml", because
        // substring(1) keeps the separator. Forms such as "~name/..." are left alone, and the
        // platform separator is accepted after "~" as well.
        if (path.startsWith("~/") || path.startsWith("~" + java.io.File.separator)) {
            path = System.getProperty("user.home") + path.substring(1);
        }
        // A relative path resolves against the working directory.
        Path settings = Paths.get(path).toAbsolutePath().normalize();
        // isFile is false both for a missing path and for a directory, so either fails here.
        if (!settings.toFile().isFile()) {
            throw new CommandException("Maven settings file does not exist " + settings,
                    Ansi.ansi().render("Run @|bold mod config maven settings edit|@ with a valid path").toString());
        }
        return settings;
    }

    private static ScmRemoteConfig readScmRemote(Map<String, Object> remote) {
        Object alternateUris = remote.get("alternateUris");
        // Every field goes through String.valueOf, so a missing service becomes "null" and
        // Service.valueOf throws IllegalArgumentException. When alternateUris is present it must
        // be a list.
        return new ScmRemoteConfig(URI.create(String.valueOf(remote.get("uri"))),
                GitRemote.Service.valueOf(String.valueOf(remote.get("service"))),
                alternateUris == null ? null : ((List<?>) alternateUris).stream()
                        .map(uri -> URI.create(String.valueOf(uri)))
                        .collect(Collectors.toList()));
    }

    private static Map<String, Object> writeScmRemote(ScmRemoteConfig remote) {
        Map<String, Object> written = new LinkedHashMap<>();
        // Insertion order fixes the key order of the written map as uri, service, alternateUris.
        written.put("uri", remote.getUri().toString());
        written.put("service", remote.getService().name());
        written.put("alternateUris", remote.getAlternateUris().stream().map(URI::toString).collect(Collectors.toList()));
        return written;
    }

    private static Property<Path> pathProperty(String key) {
        // Reads with Paths.get as stored, and writes absolute but, unlike the JDK and dotnet
        // lists, not normalized.
        return new ObjectProperty<String, Path>(key, (name, path) -> Paths.get(path), path -> path.toAbsolutePath().toString());
    }

    /**
     * Stored as a YAML list of strings.
     */
    private static <T> Property<List<T>> listProperty(String key, Function<String, T> read, Function<T, String> write) {
        // Each element passes through String.valueOf before read, so a YAML number 17 in a list
        // reaches read as "17".
        return new ObjectProperty<List<?>, List<T>>(key,
                (name, values) -> values.stream().map(v -> read.apply(String.valueOf(v))).collect(Collectors.toList()),
                values -> values.stream().map(write).collect(Collectors.toList()));
    }

    /**
     * Stored as an ISO 8601 duration; one hour when not configured.
     */
    private static Property<Duration> timeout(String key) {
        // The one-second and one-day bounds apply to every timeout built here; getDefault is
        // overridden to give the one-hour fallback.
        return new DurationProperty(key, Duration.ofSeconds(1), Duration.ofDays(1)) {
            @Override
            public Duration getDefault() {
                return Duration.ofHours(1);
            }
        };
    }

    private static URL toUrl(URI uri) {
        try {
            // URI.toURL throws IllegalArgumentException for a relative URI and
            // MalformedURLException when no handler exists for the scheme; only the latter is
            // wrapped here.
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static URI toUri(URL url) {
        try {
            // URL.toURI fails for a URL whose text is not a valid URI, such as one containing a
            // space; that failure is rethrown as IllegalArgumentException.
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

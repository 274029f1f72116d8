/*
 * Holds the command-line tool's configuration as one shared instance whose fields each bind a key
 * in a config file to a typed value. Simple keys use string or typed properties with optional
 * parse and format functions. The tenant, user and proxy settings are composite properties that
 * read and write several keys together, and they report nothing when a required key is absent.
 * Callers reach each property through a getter and read or write it themselves. jvmArguments is
 * the one place where the store combines values: it turns the configured JVM options, an optional
 * debug port and the trust-store and key-store settings into a command-line argument list.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.util.SystemReader;
import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.lang.Nullable;

public final class ConfigStore {
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static ConfigStore instance;

    /**
     * Tenant settings live under four tenant.* keys. The host is the required one, so a tenant
     * exists only when the host can be read.
     */
    private final ConfigProperty<Tenant> tenant = ConfigProperty.create(new PropertyBase<Tenant>() {
        private StringOption host = new StringOption("tenant.host");
        private StringOption apiHost = new StringOption("tenant.apiHost");

        private StringProperty apiToken = new StringProperty("tenant.apiToken");
        private BooleanProperty skipSsl = new BooleanProperty("tenant.skipSsl");

        @Override
        protected final void write(@Nullable Tenant tenant, Path configFile) {
            // A null tenant passes null to each of the four keys' write calls, so all of them are
            // handled in the same call.
            host.write(tenant == null ? null : tenant.getHost(), configFile);
            apiHost.write(tenant == null ? null : tenant.getApiHost(), configFile);
            apiToken.write(tenant == null ? null : tenant.getApiToken(), configFile);
            skipSsl.write(tenant == null ? null : tenant.isSkipSsl(), configFile);
        }

        @Override
        protected final @Nullable Tenant read(Path configFile) {
            URL url;
            // With no host, the other three keys are never read and the whole tenant is reported
            // as absent.
            if ((url = host.read(configFile)) == null) {
                return null;
            }
            // Boolean.TRUE.equals turns a null skipSsl value into false, so skipSsl is true only
            // when the stored value is true.
            return new Tenant(url, apiHost.read(configFile), apiToken.read(configFile), Boolean.TRUE.equals(skipSsl.read(configFile)));
        }
    }, "No Moderne tenant has been configured",
        "Run @|bold mod config moderne edit|@ to add a tenant configuration.");

    private final ConfigProperty<User> user = ConfigProperty.create(new PropertyBase<User>() {
        private StringProperty name = new StringProperty("user.name");
        private StringProperty email = new StringProperty("user.email");

        @Nullable
        private User readUser(Path configFile) {
            // Looks up the name and email in three places in order: this tool's config file, then
            // the user-level git config, then the system-level git config.
            String userName = name.read(configFile);
            String userEmail = email.read(configFile);

            try {
                SystemReader systemReader = SystemReader.getInstance();
                // Each fallback replaces both values as a pair. For example, if the name is set in
                // the config file but the email is null, both come from the git user config, even
                // if that leaves the name null.
                if (userName == null || userEmail == null) {
                    StoredConfig userConfig = systemReader.getUserConfig();
                    userName = userConfig.getString("user", null, "name");
                    userEmail = userConfig.getString("user", null, "email");
                }

                if (userName == null || userEmail == null) {
                    StoredConfig systemConfig = systemReader.getSystemConfig();
                    userName = systemConfig.getString("user", null, "name");
                    userEmail = systemConfig.getString("user", null, "email");
                }
            } catch (ConfigInvalidException | IOException e) {
                // Invalid or unreadable git config aborts the command instead of being treated as
                // a missing user.
                throw new CommandException("Failed to read global git configuration", e);
            }

            // A user needs both fields, so having only one after all three lookups counts as no
            // user.
            if (userName == null || userEmail == null) {
                return null;
            }

            return new User(userName, userEmail);
        }

        @Override
        protected final void write(@Nullable User user, Path configFile) {
            name.write(user == null ? null : user.getName(), configFile);
            email.write(user == null ? null : user.getEmail(), configFile);
        }

        @Override
        protected final @Nullable User read(Path configFile) {
            return readUser(configFile);
        }
    }, "No user has been configured",
        "Run @|bold mod config user edit|@ to set an active user or use @|bold git config|@ to set @|bold user.name|@ and @|bold user.email|@.");

    private final ConfigProperty<ArtifactSpec> artifacts = ConfigProperty.create(new ArtifactProperty("artifacts"), "", "");

    private final ConfigProperty<ArtifactSpec> recipesArtifacts = ConfigProperty.create(new RecipesArtifactProperty("recipes.artifacts"), "", "");

    /**
     * Stored as one comma-separated string, so "/opt/jdk17,/opt/jdk21" reads as two paths. On
     * write, each path is canonicalized before joining, so relative or symlinked locations are
     * saved in resolved form.
     */
    private final JdkLocationsProperty jdkLocations = new JdkLocationsProperty("jdk.locations",
        locs -> Arrays.stream(locs.split(","))
            .map(Paths::get)
            .collect(Collectors.toList()),
        locs -> locs.stream()
            .map(loc -> {
                try {
                    // getCanonicalFile can throw IOException, which a stream lambda cannot throw,
                    // so it is rethrown unchecked.
                    return loc.toFile().getCanonicalFile().toString();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            })
            .collect(Collectors.joining(",")));

    /**
     * Options are split on ';' rather than ',', so "-Xmx2g;-Dlist=a,b" gives two options and the
     * comma inside the second one survives.
     */
    private final TypedProperty<List<String>> javaJvmOptions = new TypedProperty<>("java.jvmOptions",
            opts -> Arrays.asList(opts.split(";")), opts -> String.join(";", opts));

    /**
     * Reports "auto" as its default value instead of having none.
     */
    private final StringProperty selectedJdk = new StringProperty("java.selectedJdk") {
        @Override
        public final Object getDefaultValue() {
            return "auto";
        }
    };

    /**
     * The stored value is either a path or an environment variable reference. Parsing resolves it,
     * expands a leading ~, makes it absolute, requires the file to exist and returns its canonical
     * path, so a bad value fails when read.
     */
    private final TypedProperty<Path> mavenSettings = new TypedProperty<>("maven.settings", settings -> {
        Path path;
        // Matches a whole value of the form $NAME or ${NAME}. For "${MAVEN_SETTINGS}" group 1 is
        // MAVEN_SETTINGS, while "/home/me/settings.xml" does not match and is used directly as a
        // path.
        Pattern pattern = Pattern.compile("^\\$\\{?([^${}]+)}?$");
        Matcher matcher = pattern.matcher(settings);
        if (matcher.matches()) {
            String variable = matcher.group(1);
            // An unset variable is reported with two remedies: set the variable, or point the
            // setting at another variable or a real path.
            if (System.getenv(variable) == null) {
                throw new CommandException("Missing maven settings environment variable " + variable,
                        Ansi.ansi().render("Set environment variable @|bold " + variable + "|@ to a valid maven settings.xml path").toString(),
                        Ansi.ansi().render("Run @|bold mod config maven settings edit|@ with a new environment variable or valid path").toString());
            }
            path = Paths.get(System.getenv(variable));
        } else {
            path = Paths.get(settings);
        }
        // Only a leading ~ followed by the separator is expanded; with user.home /home/me,
        // "~/m2/settings.xml" becomes "/home/me/m2/settings.xml". quoteReplacement stops
        // backslashes or $ in the home path from being read as replacement syntax.
        if (path.toString().startsWith("~" + File.separator)) {
            path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }
        // Made absolute against the working directory before the existence check, so the error
        // message shows the full path.
        path = path.toAbsolutePath();
        if (!path.toFile().exists()) {
            throw new CommandException("Maven settings file does not exist " + path);
        }
        try {
            return path.toFile().getCanonicalFile().toPath();
        } catch (IOException e) {
            throw new CommandException("Failed to canonicalize the Maven settings file path", e);
        }
    });

    /**
     * Trust-store and key-store settings are kept under the standard javax.net.ssl system property
     * names, which jvmArguments passes on as -D flags with the same names.
     */
    private final TypedProperty<Path> trustStore = new TypedProperty<>("javax.net.ssl.trustStore", Paths::get);

    private final StringProperty trustStoreType = new StringProperty("javax.net.ssl.trustStoreType");

    private final StringProperty trustStoreProvider = new StringProperty("javax.net.ssl.trustStoreProvider");

    private final StringProperty trustStorePassword = new StringProperty("javax.net.ssl.trustStorePassword");

    private final TypedProperty<Path> keyStore = new TypedProperty<>("javax.net.ssl.keyStore", Paths::get);

    private final StringProperty keyStoreType = new StringProperty("javax.net.ssl.keyStoreType");

    private final StringProperty keyStoreProvider = new StringProperty("javax.net.ssl.keyStoreProvider");

    private final StringProperty keyStorePassword = new StringProperty("javax.net.ssl.keyStorePassword");

    /**
     * Proxy settings are absent unless http.proxyHost is set. The port is parsed with
     * Integer.parseInt, so a non-numeric stored port throws NumberFormatException on read.
     */
    private final PropertyBase<ProxyConfig> proxy = new PropertyBase<ProxyConfig>() {
        private StringProperty proxyHost = new StringProperty("http.proxyHost");
        private TypedProperty<Integer> proxyPort = new TypedProperty<>("http.proxyPort", Integer::parseInt);

        @Override
        protected final void write(@Nullable ProxyConfig proxyConfig, Path configFile) {
            proxyHost.write(proxyConfig == null ? null : proxyConfig.getHost(), configFile);
            proxyPort.write(proxyConfig == null ? null : proxyConfig.getPort(), configFile);
        }

        @Override
        protected final @Nullable ProxyConfig read(Path configFile) {
            String host;
            if ((host = proxyHost.read(configFile)) == null) {
                return null;
            }
            return new ProxyConfig(host, proxyPort.read(configFile));
        }
    };

    /**
     * Build arguments are comma-separated, unlike JVM options. "--offline,--info" gives two
     * arguments, and an argument containing a comma cannot be stored intact.
     */
    private final TypedProperty<List<String>> gradleBuildArguments = new TypedProperty<>("gradle.build.arguments",
            opts -> Arrays.asList(opts.split(",")), opts -> String.join(",", opts));

    private final TypedProperty<List<String>> mavenBuildArguments = new TypedProperty<>("maven.build.arguments",
            opts -> Arrays.asList(opts.split(",")), opts -> String.join(",", opts));

    private final StringProperty bazelBuildRule = new StringProperty("bazel.build.rule");

    private final StringProperty activeStyles = new StringProperty("build.activeStyles");

    /**
     * Builds the argument list in a fixed order: configured options first, then the debug agent,
     * then trust-store and key-store properties, each added only when set. A null debug port adds
     * no debug agent.
     */
    public List<String> jvmArguments(@Nullable Repository repo, @Nullable Integer jvmDebugPort) {
        List<String> arguments = new ArrayList<>();

        // Configured JVM options, resolved for the repository
        List<String> propertyJvmArgs;
        if ((propertyJvmArgs = javaJvmOptions.get(repo)) != null) {
            arguments.addAll(propertyJvmArgs);
        }

        if (jvmDebugPort != null) {
            // suspend=y makes the JVM wait for a debugger to attach on that port before running,
            // and the * in address makes it listen on every interface.
            arguments.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:" + jvmDebugPort);
        }

        // Each value is fetched twice, once to test it and once to append it. A trust store of
        // /etc/ssl/trust.jks yields -Djavax.net.ssl.trustStore=/etc/ssl/trust.jks.
        if (trustStore.get() != null) {
            arguments.add("-Djavax.net.ssl.trustStore=" + trustStore.get());
        }
        if (trustStorePassword.get() != null) {
            arguments.add("-Djavax.net.ssl.trustStorePassword=" + trustStorePassword.get());
        }
        if (trustStoreProvider.get() != null) {
            arguments.add("-Djavax.net.ssl.trustStoreProvider=" + trustStoreProvider.get());
        }
        if (trustStoreType.get() != null) {
            arguments.add("-Djavax.net.ssl.trustStoreType=" + trustStoreType.get());
        }
        if (keyStore.get() != null) {
            arguments.add("-Djavax.net.ssl.keyStore=" + keyStore.get());
        }
        if (keyStorePassword.get() != null) {
            arguments.add("-Djavax.net.ssl.keyStorePassword=" + keyStorePassword.get());
        }
        if (keyStoreProvider.get() != null) {
            arguments.add("-Djavax.net.ssl.keyStoreProvider=" + keyStoreProvider.get());
        }
        if (keyStoreType.get() != null) {
            arguments.add("-Djavax.net.ssl.keyStoreType=" + keyStoreType.get());
        }

        return arguments;
    }

    /**
     * Creates the store on the first call and returns that same object afterwards.
     */
    public static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /**
     * Getters hand out the property objects themselves, so callers read and write values through
     * them rather than through the store.
     */
    public ConfigProperty<Tenant> getTenant() {
        return tenant;
    }

    public ConfigProperty<User> getUser() {
        return user;
    }

    public ConfigProperty<ArtifactSpec> getArtifacts() {
        return artifacts;
    }

    public ConfigProperty<ArtifactSpec> getRecipesArtifacts() {
        return recipesArtifacts;
    }

    /**
     * Exposed as PropertyBase, so callers see only the general property type and not the
     * JdkLocationsProperty subtype.
     */
    public PropertyBase<List<Path>> getJdkLocations() {
        return jdkLocations;
    }

    public PropertyBase<List<String>> getJavaJvmOptions() {
        return javaJvmOptions;
    }

    public PropertyBase<String> getSelectedJdk() {
        return selectedJdk;
    }

    public PropertyBase<Path> getMavenSettings() {
        return mavenSettings;
    }

    public PropertyBase<Path> getTrustStore() {
        return trustStore;
    }

    public PropertyBase<String> getTrustStoreType() {
        return trustStoreType;
    }

    public PropertyBase<String> getTrustStoreProvider() {
        return trustStoreProvider;
    }

    public PropertyBase<String> getTrustStorePassword() {
        return trustStorePassword;
    }

    public PropertyBase<Path> getKeyStore() {
        return keyStore;
    }

    public PropertyBase<String> getKeyStoreType() {
        return keyStoreType;
    }

    public PropertyBase<String> getKeyStoreProvider() {
        return keyStoreProvider;
    }

    public PropertyBase<String> getKeyStorePassword() {
        return keyStorePassword;
    }

    public PropertyBase<ProxyConfig> getProxy() {
        return proxy;
    }

    public PropertyBase<List<String>> getGradleBuildArguments() {
        return gradleBuildArguments;
    }

    public PropertyBase<List<String>> getMavenBuildArguments() {
        return mavenBuildArguments;
    }

    public PropertyBase<String> getBazelBuildRule() {
        return bazelBuildRule;
    }

    public PropertyBase<String> getActiveStyles() {
        return activeStyles;
    }
}

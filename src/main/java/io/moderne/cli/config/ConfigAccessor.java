/*
 * Gives commands one shared set of lookups over the global configuration keys. Most fields wrap a
 * ConfigKeys property with ConfigLookup.of. The proxy field instead adapts the HTTP_PROXY key to a
 * ProxyConfiguration, on both read and write. resolve hands back the single BuildPartitionConfig,
 * whatever repository, partition or organization directory is passed.
 */
package io.moderne.cli.config;

import io.moderne.cli.Repository;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

/**
 * The settings commands read through StandardCommand's {@code config}; the same keys as
 * {@link BuildPartitionConfig}.
 */
@Getter
@Accessors(fluent = true)
public final class ConfigAccessor {
    /**
     * Built once when the class loads and returned by get(), so every caller shares the same
     * lookups.
     */
    private static final ConfigAccessor INSTANCE = new ConfigAccessor();

    private final ConfigLookup<Tenant> tenant = ConfigLookup.of(ConfigKeys.TENANT);
    /**
     * The same key that BuildPartitionConfig exposes as truststorePath.
     */
    private final ConfigLookup<Path> trustStore = ConfigLookup.of(ConfigKeys.TRUST_STORE);
    private final ConfigLookup<ArtifactStore> artifacts = ConfigLookup.of(ConfigKeys.ARTIFACTS);
    private final ConfigLookup<String> licenseKey = ConfigLookup.of(ConfigKeys.LICENSE_KEY);
    private final ConfigLookup<User> user = ConfigLookup.of(ConfigKeys.USER);
    private final ConfigLookup<String> activeStyles = ConfigLookup.of(ConfigKeys.ACTIVE_STYLES);
    private final ConfigLookup<String> bazelExecutable = ConfigLookup.of(ConfigKeys.BAZEL_EXECUTABLE);
    private final ConfigLookup<List<String>> bazelStartupOptions = ConfigLookup.of(ConfigKeys.BAZEL_ARGUMENTS);
    private final ConfigLookup<Duration> buildTimeout = ConfigLookup.of(ConfigKeys.BUILD_TIMEOUT);
    private final ConfigLookup<Duration> bazelTimeout = ConfigLookup.of(ConfigKeys.BAZEL_TIMEOUT);
    private final ConfigLookup<Duration> dotnetTimeout = ConfigLookup.of(ConfigKeys.DOTNET_TIMEOUT);
    private final ConfigLookup<Duration> modJavaTimeout = ConfigLookup.of(ConfigKeys.RUN_TIMEOUT);
    private final ConfigLookup<List<ScmRemoteConfig>> scmRemoteConfigs = ConfigLookup.of(ConfigKeys.SCM_REMOTES);
    private final ConfigLookup<List<String>> gitLabRemotes = ConfigLookup.of(ConfigKeys.GITLAB_REMOTES);
    private final ConfigLookup<List<String>> bitbucketRemotes = ConfigLookup.of(ConfigKeys.BITBUCKET_REMOTES);
    /**
     * A hand-written lookup that converts between the stored HttpProxy and ProxyConfiguration,
     * copying host and port.
     */
    private final ConfigLookup<ProxyConfiguration> proxy = new ConfigLookup<ProxyConfiguration>() {
        @Override
        public @Nullable ProxyConfiguration get(@Nullable Repository repository) {
            // The repository argument is ignored, so every repository sees the same proxy; when no
            // host is stored the result is null.
            HttpProxy httpProxy = ConfigKeys.HTTP_PROXY.get();
            return httpProxy == null ? null : new ProxyConfiguration(httpProxy.getHost(), httpProxy.getPort());
        }

        @Override
        public void set(@Nullable ProxyConfiguration value) {
            // A null value passes null on to HTTP_PROXY, whose save writes null for both the port
            // and the host.
            ConfigKeys.HTTP_PROXY.set(value == null ? null : new HttpProxy(value.getHost(), value.getPort()));
        }
    };

    public static ConfigAccessor get() {
        return INSTANCE;
    }

    /**
     * The build configuration for a repository. Nothing is configured per repository or partition,
     * so this is the global one.
     */
    public BuildPartitionConfig resolve(@Nullable Repository repository, @Nullable String partition, @Nullable Path organizationDir) {
        return BuildPartitionConfig.getInstance();
    }
}

package io.moderne.cli.config;

import io.moderne.cli.Repository;

import java.nio.file.Path;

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
    private static final ConfigAccessor INSTANCE = new ConfigAccessor();

    private final ConfigLookup<Tenant> tenant = ConfigLookup.of(ConfigKeys.TENANT);
    private final ConfigLookup<Path> trustStore = ConfigLookup.of(ConfigKeys.TRUST_STORE);
    private final ConfigLookup<ArtifactStore> artifacts = ConfigLookup.of(ConfigKeys.ARTIFACTS);
    private final ConfigLookup<ProxyConfiguration> proxy = new ConfigLookup<ProxyConfiguration>() {
        @Override
        public @Nullable ProxyConfiguration get(@Nullable Repository repository) {
            HttpProxy httpProxy = ConfigKeys.HTTP_PROXY.get();
            return httpProxy == null ? null : new ProxyConfiguration(httpProxy.getHost(), httpProxy.getPort());
        }

        @Override
        public void set(@Nullable ProxyConfiguration value) {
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

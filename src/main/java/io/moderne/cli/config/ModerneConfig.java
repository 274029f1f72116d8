/*
 * Exposes the Moderne tenant and artifact store settings through two static RequiredProperty
 * constants, each built from a config key, a problem message and a hint naming the `mod config`
 * command to run. The has-methods ask the matching constant whether it is present, and the getters
 * return its value.
 */
package io.moderne.cli.config;

import io.moderne.cli.Repository;

import org.jspecify.annotations.Nullable;

/**
 * The connection to Moderne a build uses: the tenant of `mod config moderne` and the artifact store
 * of `mod config artifacts`.
 */
public final class ModerneConfig {
    /**
     * These constants are static, so every ModerneConfig instance reads the same two properties.
     */
    private static final RequiredProperty<Tenant> TENANT = RequiredProperty.require(ConfigKeys.TENANT,
            "No Moderne tenant has been configured",
            "Run @|bold mod config moderne edit|@ to add a tenant configuration.");

    private static final RequiredProperty<ArtifactStore> ARTIFACT_STORE = RequiredProperty.require(ConfigKeys.ARTIFACTS,
            "No artifact repository has been configured",
            "Run @|bold mod config artifacts edit|@ to configure the artifact repository.");

    public boolean hasTenant(@Nullable Repository repository) {
        return TENANT.isPresent();
    }

    public Tenant getTenant(@Nullable Repository repository) {
        return TENANT.get();
    }

    public boolean hasArtifactStore(@Nullable Repository repository) {
        return ARTIFACT_STORE.isPresent();
    }

    public ArtifactStore getArtifactStore(@Nullable Repository repository) {
        return ARTIFACT_STORE.get();
    }
}

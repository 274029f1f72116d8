/*
 * Binds a property name to Maven repositories, built through ArtifactStore.Maven's constructor.
 */
package io.moderne.cli.config;

public class MavenRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Maven> {

    public MavenRepositoriesProperty(String propertyName) {
        super(propertyName,
            ArtifactStore.Maven::new);
    }
}

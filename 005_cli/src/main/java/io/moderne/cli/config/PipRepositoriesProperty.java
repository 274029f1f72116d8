/*
 * Binds a property name to pip repositories, built through ArtifactStore.Pip's constructor.
 */
package io.moderne.cli.config;

public class PipRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Pip> {

    public PipRepositoriesProperty(String propertyName) {
        super(propertyName,
            ArtifactStore.Pip::new);
    }
}

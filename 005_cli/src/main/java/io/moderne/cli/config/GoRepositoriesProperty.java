/*
 * Binds a property name to Go repositories, built through ArtifactStore.Go's constructor.
 */
package io.moderne.cli.config;

public class GoRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Go> {

    public GoRepositoriesProperty(String propertyName) {
        super(propertyName,
            ArtifactStore.Go::new);
    }
}

package io.moderne.cli.config;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Collections;

import org.jspecify.annotations.Nullable;

/**
 * The artifact source seen through the LST artifact store ({@link ConfigKeys#ARTIFACTS}): it is
 * the store's first repository, saved as a Maven-formatted repository, so `mod publish` and LST
 * downloads use what `mod config artifacts edit` saved.
 */
public class ArtifactConfig extends Property<ArtifactSource> {
    static final ArtifactConfig INSTANCE = new ArtifactConfig();

    @Override
    protected @Nullable ArtifactSource load(Path configFile) {
        ArtifactStore store = ConfigKeys.ARTIFACTS.load(configFile);
        ArtifactStore.ArtifactRepository repository = store == null ? null : store.getRepository();
        if (repository == null) {
            return null;
        }
        try {
            return new ArtifactSource(repository.getUrl().toURL(), repository.getAuthorization(), repository.isSkipSsl());
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void save(@Nullable ArtifactSource source, Path configFile) {
        try {
            ConfigKeys.ARTIFACTS.save(source == null ? null : new ArtifactStore(Collections.singletonList(
                    new ArtifactStore.Maven(source.getUrl().toURI(), source.getAuthorization(), source.isSkipSsl())), null), configFile);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

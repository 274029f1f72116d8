package io.moderne.cli.modjava;

import java.net.URI;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Where install-recipes resolves a recipe artifact from: the --repository, --skip-ssl and
 * --authorization-header-key/-value arguments that ShellModJava passes.
 */
@Value
public class ArtifactRepositoryOptions {
    @Nullable
    URI url;

    boolean skipSsl;

    @Nullable
    Authorization authorization;

    /**
     * The single HTTP header sent with each request to the repository.
     */
    @Value
    public static class Authorization {
        String name;
        String value;
    }
}

package io.moderne.cli.config;

import java.net.URL;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The artifact repository `mod config artifacts edit` configures: a URL, the Authorization header
 * value to send, and whether to skip SSL verification.
 */
@Value
public class ArtifactSource {
    URL url;
    @Nullable
    String authorization;
    boolean skipSsl;

    public static ArtifactConfig getConfig() {
        return ArtifactConfig.INSTANCE;
    }
}

package io.moderne.cli.config;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The HTTP proxy as ConfigAccessor reports it; the same keys as {@link HttpProxy}.
 */
@Value
public class ProxyConfiguration {
    String host;
    @Nullable
    Integer port;
}

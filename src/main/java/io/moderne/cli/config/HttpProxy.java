/*
 * Immutable proxy host with an optional, possibly null port; Lombok @Value generates the getters,
 * equals and hashCode.
 */
package io.moderne.cli.config;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class HttpProxy {

    String host;
    @Nullable
    Integer port;

}

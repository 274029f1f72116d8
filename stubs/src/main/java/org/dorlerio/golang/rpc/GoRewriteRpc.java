// Stand-in for the outside refactoring engine's GoRewriteRpc: only the members this program calls.
package org.dorlerio.golang.rpc;

import java.nio.file.Path;
import java.time.Duration;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.internal.lang.Nullable;

/**
 * The engine talks to the Go language server over RPC in a separate process. This stand-in starts
 * no process: it takes the configuration it is given without keeping it, never has a running
 * server, and answers a request for one with an error.
 */
public class GoRewriteRpc {
    private GoRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
    }

    /** The running server, if any: there never is one. */
    public static @Nullable GoRewriteRpc get() {
        return null;
    }

    public static void shutdownCurrent() {
    }

    public static GoRewriteRpc getOrStart() {
        throw new IllegalStateException("The Go language server (rewrite-go) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
        public Builder log(Path log) {
            return this;
        }

        public Builder marketplace(RecipeMarketplace marketplace) {
            return this;
        }

        public Builder timeout(Duration timeout) {
            return this;
        }

        Builder() {
        }
    }
}

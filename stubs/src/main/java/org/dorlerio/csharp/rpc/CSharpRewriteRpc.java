// Stand-in for the outside refactoring engine's CSharpRewriteRpc: only the members this program calls.
package org.dorlerio.csharp.rpc;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.internal.lang.Nullable;

/**
 * The engine talks to the C# language server over RPC in a separate process. This stand-in starts
 * no process: it keeps the configuration it is given, never has a running server, and answers a
 * request for one with an error.
 */
public class CSharpRewriteRpc {
    private static @Nullable Builder factory;

    private CSharpRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
        factory = builder;
    }

    public static CSharpRewriteRpc getOrStart() {
        throw new IllegalStateException("The C# language server (dotnet) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
        private @Nullable Path dotnetPath;

        public Builder dotnetPath(Path dotnetPath) {
            this.dotnetPath = dotnetPath;
            return this;
        }

        private @Nullable Path log;

        public Builder log(Path log) {
            this.log = log;
            return this;
        }

        private @Nullable Map<String, String> environment;

        public Builder environment(Map<String, String> environment) {
            this.environment = environment;
            return this;
        }

        private @Nullable RecipeMarketplace marketplace;

        public Builder marketplace(RecipeMarketplace marketplace) {
            this.marketplace = marketplace;
            return this;
        }

        private @Nullable Duration timeout;

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        Builder() {
        }
    }
}

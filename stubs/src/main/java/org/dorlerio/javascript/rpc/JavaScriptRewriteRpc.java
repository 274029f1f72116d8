// Stand-in for the outside refactoring engine's JavaScriptRewriteRpc: only the members this program calls.
package org.dorlerio.javascript.rpc;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.internal.lang.Nullable;

/**
 * The engine talks to the JavaScript language server over RPC in a separate process. This stand-in starts
 * no process: it keeps the configuration it is given, never has a running server, and answers a
 * request for one with an error.
 */
public class JavaScriptRewriteRpc {
    private static @Nullable Builder factory;

    private JavaScriptRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
        factory = builder;
    }

    public static JavaScriptRewriteRpc getOrStart() {
        throw new IllegalStateException("The JavaScript language server (node/npx) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
        private @Nullable Path recipeInstallDir;

        public Builder recipeInstallDir(Path recipeInstallDir) {
            this.recipeInstallDir = recipeInstallDir;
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

        private @Nullable Path npxPath;

        public Builder npxPath(Path npxPath) {
            this.npxPath = npxPath;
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

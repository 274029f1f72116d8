// Stand-in for the outside refactoring engine's PythonRewriteRpc: only the members this program calls.
package org.dorlerio.python.rpc;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.internal.lang.Nullable;

/**
 * The engine talks to the Python language server over RPC in a separate process. This stand-in starts
 * no process: it keeps the configuration it is given, never has a running server, and answers a
 * request for one with an error.
 */
public class PythonRewriteRpc {
    private static @Nullable Builder factory;

    private PythonRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
        factory = builder;
    }

    public static PythonRewriteRpc getOrStart() {
        throw new IllegalStateException("The Python language server (python) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
        private @Nullable Path pythonPath;

        public Builder pythonPath(Path pythonPath) {
            this.pythonPath = pythonPath;
            return this;
        }

        private @Nullable Path pipPackagesPath;

        public Builder pipPackagesPath(Path pipPackagesPath) {
            this.pipPackagesPath = pipPackagesPath;
            return this;
        }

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

        private @Nullable Duration timeout;

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        Builder() {
        }
    }
}

// Stand-in for the outside refactoring engine's PythonRewriteRpc: only the members this program calls.
package org.dorlerio.python.rpc;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.dorlerio.marketplace.RecipeMarketplace;

/**
 * The engine talks to the Python language server over RPC in a separate process. This stand-in starts
 * no process: it takes the configuration it is given without keeping it, never has a running
 * server, and answers a request for one with an error.
 */
public class PythonRewriteRpc {
    private PythonRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
    }

    public static PythonRewriteRpc getOrStart() {
        throw new IllegalStateException("The Python language server (python) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
        public Builder pythonPath(Path pythonPath) {
            return this;
        }

        public Builder pipPackagesPath(Path pipPackagesPath) {
            return this;
        }

        public Builder recipeInstallDir(Path recipeInstallDir) {
            return this;
        }

        public Builder log(Path log) {
            return this;
        }

        public Builder environment(Map<String, String> environment) {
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

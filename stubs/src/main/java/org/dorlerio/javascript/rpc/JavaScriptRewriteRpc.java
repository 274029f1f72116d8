// Stand-in for the outside refactoring engine's JavaScriptRewriteRpc: only the members this program calls.
package org.dorlerio.javascript.rpc;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.dorlerio.marketplace.RecipeMarketplace;

/**
 * The engine talks to the JavaScript language server over RPC in a separate process. This stand-in starts
 * no process: it takes the configuration it is given without keeping it, never has a running
 * server, and answers a request for one with an error.
 */
public class JavaScriptRewriteRpc {
    private JavaScriptRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
    }

    public static JavaScriptRewriteRpc getOrStart() {
        throw new IllegalStateException("The JavaScript language server (node/npx) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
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

        public Builder npxPath(Path npxPath) {
            return this;
        }

        public Builder timeout(Duration timeout) {
            return this;
        }

        Builder() {
        }
    }
}

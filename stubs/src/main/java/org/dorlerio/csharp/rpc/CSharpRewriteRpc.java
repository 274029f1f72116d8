// Stand-in for the outside refactoring engine's CSharpRewriteRpc: only the members this program calls.
package org.dorlerio.csharp.rpc;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.dorlerio.marketplace.RecipeMarketplace;

/**
 * The engine talks to the C# language server over RPC in a separate process. This stand-in starts
 * no process: it takes the configuration it is given without keeping it, never has a running
 * server, and answers a request for one with an error.
 */
public class CSharpRewriteRpc {
    private CSharpRewriteRpc() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void setFactory(Builder builder) {
    }

    public static CSharpRewriteRpc getOrStart() {
        throw new IllegalStateException("The C# language server (dotnet) is not available: this build of the engine starts no outside language servers");
    }

    public static class Builder {
        public Builder dotnetPath(Path dotnetPath) {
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

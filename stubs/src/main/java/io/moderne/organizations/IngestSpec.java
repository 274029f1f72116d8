// Stand-in for the outside organizations library's IngestSpec: only the members this program calls (its constructor).
package io.moderne.organizations;

import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;

/** How a repository is built into an LST; the program only ever passes an empty one. */
@RequiredArgsConstructor
public class IngestSpec {
    private final @Nullable String buildTool;
    private final @Nullable String buildCommand;
    private final @Nullable String javaVersion;
    private final @Nullable String mavenArgs;
    private final @Nullable String gradleArgs;
    private final @Nullable String bazelArgs;
}

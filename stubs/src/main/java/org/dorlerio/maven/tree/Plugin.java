// Stand-in for the outside refactoring engine's Maven Plugin: only the members this program calls.
package org.dorlerio.maven.tree;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.List;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

/** A build plugin as declared in a POM; {@code <configuration>} elements become JSON trees. */
@Value
public class Plugin {
    @Nullable String groupId;
    String artifactId;
    @Nullable String version;
    @Nullable JsonNode configuration;
    List<Execution> executions;

    @Value
    public static class Execution {
        @Nullable String id;
        @Nullable JsonNode configuration;
    }
}

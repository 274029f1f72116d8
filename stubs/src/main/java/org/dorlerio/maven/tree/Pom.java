// Stand-in for the outside refactoring engine's Pom: only the members this program calls.
package org.dorlerio.maven.tree;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

/** What one POM file declares, as written (no inheritance, no interpolation). */
@Value
public class Pom {
    @Nullable Path sourcePath;
    ResolvedGroupArtifactVersion gav;
    Map<String, String> properties;
    List<MavenRepository> repositories;
    List<Dependency> dependencies;
    List<Plugin> plugins;
    List<Plugin> pluginManagement;
}

// Stand-in for the outside refactoring engine's GradleProject marker: only the members this program calls.
package org.dorlerio.gradle.marker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import lombok.Value;
import org.dorlerio.marker.Marker;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.internal.lang.Nullable;

/** The Gradle project a source file belongs to, as the build reported it. */
@Value
@lombok.Builder(builderClassName = "Builder")
public class GradleProject implements Marker {
    UUID id;
    @Nullable String group;
    String name;
    @Nullable String version;
    String path;
    List<GradlePluginDescriptor> plugins;
    List<MavenRepository> mavenRepositories;
    Map<String, GradleDependencyConfiguration> nameToConfiguration;
    @Nullable GradleBuildscript buildscript;
}

// Stand-in for the outside refactoring engine's GradleBuildscript: only the members this program calls.
package org.dorlerio.gradle.marker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import lombok.Value;
import org.dorlerio.maven.tree.MavenRepository;

@Value
public class GradleBuildscript {
    UUID id;
    List<MavenRepository> mavenRepositories;
    Map<String, GradleDependencyConfiguration> nameToConfiguration;
}

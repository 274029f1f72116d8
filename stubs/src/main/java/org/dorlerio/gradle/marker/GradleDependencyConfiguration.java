// Stand-in for the outside refactoring engine's GradleDependencyConfiguration: only the members this program calls.
package org.dorlerio.gradle.marker;

import java.util.List;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.dorlerio.maven.tree.Dependency;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.internal.lang.Nullable;

/** One Gradle configuration as reported by the build: what it requests and what it resolved to. */
@Getter
@AllArgsConstructor
public class GradleDependencyConfiguration {
    private final String name;
    private final @Nullable String description;
    private final boolean isTransitive;
    private final boolean isCanBeResolved;
    private final boolean isCanBeConsumed;
    private final boolean isCanBeDeclared;
    /** Set after construction, since configurations may extend ones read later. */
    private List<GradleDependencyConfiguration> extendsFrom;
    private final List<Dependency> requested;
    private final List<ResolvedDependency> directResolved;
    private final @Nullable String exceptionType;
    private final @Nullable String message;
    private final List<GradleDependencyConstraint> constraints;
    private final Map<String, String> attributes;

    public void unsafeSetExtendsFrom(List<GradleDependencyConfiguration> extendsFrom) {
        this.extendsFrom = extendsFrom;
    }
}

// Stand-in for the outside refactoring engine's GradlePluginDescriptor: only the members this program calls.
package org.dorlerio.gradle.marker;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
public class GradlePluginDescriptor {
    String fullyQualifiedClassName;
    @Nullable String id;
}

// Stand-in for the outside refactoring engine's JavaSourceSet marker: only the members this program calls.
package org.dorlerio.java.marker;

import java.util.List;
import java.util.UUID;
import lombok.Value;
import lombok.With;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/** A named source set and the types on its classpath. */
@Value
@With
public class JavaSourceSet implements Marker {
    UUID id;
    String name;
    List<JavaType.FullyQualified> classpath;
}

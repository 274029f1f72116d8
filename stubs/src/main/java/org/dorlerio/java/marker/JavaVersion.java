// Stand-in for the outside refactoring engine's JavaVersion marker: only the members this program calls.
package org.dorlerio.java.marker;

import java.util.UUID;
import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Marker;

/** The JDK that parsed a Java file and the source/target levels it was compiled for. */
@Value
@With
public class JavaVersion implements Marker {
    UUID id;
    String createdBy;
    String vmVendor;
    String sourceCompatibility;
    String targetCompatibility;
}

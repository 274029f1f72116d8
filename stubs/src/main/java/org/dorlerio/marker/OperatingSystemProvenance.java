// Stand-in for the outside refactoring engine's OperatingSystemProvenance marker: the running OS from system properties.
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.Tree;

import java.util.UUID;

@Value
public class OperatingSystemProvenance implements Marker {
    UUID id;
    String name;
    String version;
    LineEnding EOL;

    public enum LineEnding {
        LF, CRLF
    }

    public static OperatingSystemProvenance current() {
        String name = System.getProperty("os.name");
        return new OperatingSystemProvenance(Tree.randomId(), name, System.getProperty("os.version"),
                name.toLowerCase().startsWith("windows") ? LineEnding.CRLF : LineEnding.LF);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}

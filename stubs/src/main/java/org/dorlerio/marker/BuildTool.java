// Stand-in for the outside refactoring engine's BuildTool marker: only the members this program calls.
package org.dorlerio.marker;

import lombok.Value;

import java.util.UUID;

@Value
public class BuildTool implements Marker {
    UUID id;
    Type type;
    String version;

    public enum Type {
        ModerneCli
    }
}

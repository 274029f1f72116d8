// Stand-in for the outside refactoring engine's BuildMetadata marker: only the members this program calls.
package org.dorlerio.marker;

import lombok.Value;

import java.util.Map;
import java.util.UUID;

@Value
public class BuildMetadata implements Marker {
    UUID id;
    Map<String, String> metadata;
}

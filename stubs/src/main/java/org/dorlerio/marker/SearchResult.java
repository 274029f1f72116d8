// Stand-in for the outside refactoring engine's SearchResult marker: only the members this program calls.
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

@Value
public class SearchResult implements Marker {
    UUID id;
    @Nullable
    String description;
}

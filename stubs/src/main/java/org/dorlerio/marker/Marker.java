// Stand-in for the outside refactoring engine's Marker: only the members this program calls.
package org.dorlerio.marker;

import java.util.UUID;

public interface Marker {
    UUID getId();
}

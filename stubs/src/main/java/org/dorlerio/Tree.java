// Stand-in for the outside refactoring engine's Tree: only the members this program calls.
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Markers;

import java.util.UUID;

public interface Tree {
    static UUID randomId() {
        return UUID.randomUUID();
    }

    Markers getMarkers();

    @SuppressWarnings("unchecked")
    default <R extends Tree, P> @Nullable R accept(TreeVisitor<?, P> v, P p) {
        return (R) v.visit(this, p);
    }

    /** Prints this tree's text; plain trees have no children, so the cursor is not needed. */
    String print(Cursor cursor);
}

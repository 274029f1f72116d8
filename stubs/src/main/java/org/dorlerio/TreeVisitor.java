// Stand-in for the outside refactoring engine's TreeVisitor: only the members this program calls.
// Plain trees have no children: a visit looks at the tree's markers and returns the tree.
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;

import java.util.Objects;

public abstract class TreeVisitor<T extends Tree, P> {

    @SuppressWarnings("unchecked")
    public @Nullable T visit(@Nullable Tree tree, P p) {
        if (tree == null) {
            return null;
        }
        Markers markers = tree.getMarkers();
        if (markers != null) {
            for (Marker marker : markers.getMarkers()) {
                visitMarker(marker, p);
            }
        }
        return (T) tree;
    }

    public T visitNonNull(Tree tree, P p) {
        return Objects.requireNonNull(visit(tree, p));
    }

    @SuppressWarnings("unchecked")
    public <M extends Marker> M visitMarker(Marker marker, P p) {
        return (M) marker;
    }

    public P reduce(Tree tree, P p) {
        visit(tree, p);
        return p;
    }
}

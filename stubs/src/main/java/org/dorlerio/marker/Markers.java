// Stand-in for the outside refactoring engine's Markers: an immutable list of markers with type-keyed edits.
package org.dorlerio.marker;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.With;
import org.dorlerio.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BinaryOperator;

@Getter
@With
@EqualsAndHashCode
public class Markers {
    public static final Markers EMPTY = new Markers(Tree.randomId(), List.of());

    private final UUID id;
    private final List<Marker> markers;

    public Markers(UUID id, List<Marker> markers) {
        this.id = id;
        this.markers = List.copyOf(markers);
    }

    public <M extends Marker> Optional<M> findFirst(Class<M> type) {
        return markers.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    public Markers add(Marker marker) {
        List<Marker> list = new ArrayList<>(markers);
        list.add(marker);
        return withMarkers(list);
    }

    /** Adds the marker unless one of the same class is present. */
    public Markers addIfAbsent(Marker marker) {
        return markers.stream().anyMatch(m -> m.getClass() == marker.getClass()) ? this : add(marker);
    }

    /** Replaces each marker of the same class by this one, or adds it. */
    public Markers setByType(Marker marker) {
        List<Marker> list = new ArrayList<>();
        boolean set = false;
        for (Marker m : markers) {
            if (m.getClass() == marker.getClass()) {
                if (!set) {
                    list.add(marker);
                    set = true;
                }
            } else {
                list.add(m);
            }
        }
        if (!set) {
            list.add(marker);
        }
        return withMarkers(list);
    }

    /** Merges the marker into the existing one of its class with the given function, or adds it. */
    @SuppressWarnings("unchecked")
    public <M extends Marker> Markers computeByType(M marker, BinaryOperator<M> remappingFunction) {
        List<Marker> list = new ArrayList<>();
        boolean found = false;
        for (Marker m : markers) {
            if (m.getClass() == marker.getClass()) {
                list.add(remappingFunction.apply((M) m, marker));
                found = true;
            } else {
                list.add(m);
            }
        }
        if (!found) {
            list.add(marker);
        }
        return withMarkers(list);
    }
}

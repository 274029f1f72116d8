// Stand-in for the outside refactoring engine's NamedStyles marker: a named set of styles (here only its identity).
package org.dorlerio.style;

import lombok.Getter;
import org.dorlerio.Tree;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Marker;

import java.util.Set;
import java.util.UUID;

@Getter
public class NamedStyles implements Marker {
    private final UUID id;
    private final String name;
    private final String displayName;
    private final @Nullable String description;
    private final Set<String> tags;

    public NamedStyles(UUID id, String name, String displayName, @Nullable String description, Set<String> tags) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.tags = tags;
    }

    /** For deserialization of stored styles. */
    public NamedStyles() {
        this(Tree.randomId(), "", "", null, Set.of());
    }
}

// Stand-in for the outside refactoring engine's Cursor: only the members this program calls.
package org.dorlerio;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

@Getter
public class Cursor {
    private final @Nullable Cursor parent;
    private final Object value;

    public Cursor(@Nullable Cursor parent, Object value) {
        this.parent = parent;
        this.value = value;
    }
}

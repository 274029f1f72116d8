// Stand-in for the outside refactoring engine's ListUtils: maps a list, keeping the same list when nothing changed
// and dropping elements mapped to null.
package org.dorlerio.internal;

import org.dorlerio.internal.lang.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> map(@Nullable List<T> ls, BiFunction<Integer, T, @Nullable T> map) {
        if (ls == null || ls.isEmpty()) {
            return ls == null ? List.of() : ls;
        }
        List<T> out = new ArrayList<>(ls.size());
        boolean changed = false;
        for (int i = 0; i < ls.size(); i++) {
            T before = ls.get(i);
            T after = map.apply(i, before);
            changed |= after != before;
            if (after != null) {
                out.add(after);
            }
        }
        return changed ? out : ls;
    }

    public static <T> List<T> map(@Nullable List<T> ls, UnaryOperator<@Nullable T> map) {
        return map(ls, (i, t) -> map.apply(t));
    }
}

// Stand-in for the outside refactoring engine's DataTableStore: the rows inserted into each data table in a run.
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class DataTableStore {
    private static final String KEY = DataTableStore.class.getName();

    private final Map<DataTable<?>, List<Object>> rows = new LinkedHashMap<>();

    /** The store kept in the execution context, created on first use. */
    static DataTableStore of(ExecutionContext ctx) {
        DataTableStore store = ctx.getMessage(KEY);
        if (store == null) {
            store = new DataTableStore();
            ctx.putMessage(KEY, store);
        }
        return store;
    }

    synchronized void insertRow(DataTable<?> table, Object row) {
        rows.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
    }

    public synchronized Collection<DataTable<?>> getDataTables() {
        return new ArrayList<>(rows.keySet());
    }

    public synchronized Stream<?> getRows(String name, @Nullable String group) {
        List<Object> all = new ArrayList<>();
        rows.forEach((table, tableRows) -> {
            if (table.getName().equals(name) && Objects.equals(table.getGroup(), group)) {
                all.addAll(tableRows);
            }
        });
        return all.stream();
    }
}

// Stand-in for the outside refactoring engine's DataTable: a named table whose rows a recipe inserts during a run.
package org.dorlerio;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

@Getter
@lombok.EqualsAndHashCode
public class DataTable<Row> {
    private final String name;
    private final @Nullable String group;

    public DataTable(String name, @Nullable String group) {
        this.name = name;
        this.group = group;
    }

    public void insertRow(ExecutionContext ctx, Row row) {
        DataTableStore.of(ctx).insertRow(this, row);
    }
}

// Stand-in for the outside refactoring engine's DataTableDescriptor: only the members this program calls.
package org.dorlerio.config;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.List;

@Value
public class DataTableDescriptor {
    String name;
    String instanceName;
    @Nullable
    String group;
    String displayName;
    String description;
    List<ColumnDescriptor> columns;
}

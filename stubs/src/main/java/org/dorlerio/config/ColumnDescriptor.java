// Stand-in for the outside refactoring engine's ColumnDescriptor: only the members this program calls.
package org.dorlerio.config;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

@Value
public class ColumnDescriptor {
    String name;
    String type;
    @Nullable
    String displayName;
    @Nullable
    String description;
}

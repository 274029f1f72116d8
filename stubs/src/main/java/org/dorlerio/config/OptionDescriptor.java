// Stand-in for the outside refactoring engine's OptionDescriptor: only the members this program calls.
package org.dorlerio.config;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.List;

@Value
public class OptionDescriptor {
    String name;
    String type;
    @Nullable
    String displayName;
    @Nullable
    String description;
    @Nullable
    String example;
    @Nullable
    List<String> valid;
    boolean required;
    @Nullable
    Object value;
}

// Stand-in for the outside refactoring engine's RecipeDescriptor: only the members this program calls.
package org.dorlerio.config;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Set;

@Value
public class RecipeDescriptor {
    String name;
    @Nullable
    String displayName;
    @Nullable
    String description;
    Set<String> tags;
    @Nullable
    Duration estimatedEffortPerOccurrence;
    List<OptionDescriptor> options;
    List<RecipeDescriptor> recipeList;
    List<DataTableDescriptor> dataTables;
    List<Object> maintainers;
    List<Object> contributors;
    List<Object> examples;
    URI source;
}

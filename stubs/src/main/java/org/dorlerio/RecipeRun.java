// Stand-in for the outside refactoring engine's RecipeRun: only the members this program calls.
package org.dorlerio;

import lombok.Value;

@Value
public class RecipeRun {
    Changeset changeset;
    DataTableStore dataTableStore;
}

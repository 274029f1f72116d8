// Stand-in for the outside refactoring engine's RecipesThatMadeChanges marker: which recipe stacks changed a file
// (set by RecipeScheduler, read by Result).
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.Recipe;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

@Value
public class RecipesThatMadeChanges implements Marker {
    UUID id;
    Collection<List<Recipe>> recipes;
}

// Stand-in for the outside refactoring engine's LargeSourceSet: only the members this program calls and implements.
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

public interface LargeSourceSet {
    void setRecipe(List<Recipe> recipeStack);

    void beforeCycle();

    /** Applies the function to each source file; a null result deletes the file. */
    LargeSourceSet edit(UnaryOperator<SourceFile> map);

    LargeSourceSet generate(@Nullable Collection<? extends SourceFile> sourceFiles);

    void afterCycle(boolean lastCycle);

    Changeset getChangeset();

    @Nullable
    SourceFile getBefore(Path sourcePath);
}

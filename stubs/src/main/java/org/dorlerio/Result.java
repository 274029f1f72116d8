// Stand-in for the outside refactoring engine's Result: a source file before and after a run, with its unified diff.
package org.dorlerio;

import lombok.Getter;
import org.dorlerio.binary.Binary;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.internal.InMemoryDiffEntry;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.RecipesThatMadeChanges;
import org.eclipse.jgit.lib.FileMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Getter
public class Result {
    private final @Nullable SourceFile before;
    private final @Nullable SourceFile after;
    private final Collection<List<Recipe>> recipesThatMadeChanges;

    public Result(@Nullable SourceFile before, @Nullable SourceFile after, Collection<List<Recipe>> recipesThatMadeChanges) {
        this.before = before;
        this.after = after;
        this.recipesThatMadeChanges = recipesThatMadeChanges;
    }

    public Result(@Nullable SourceFile before, @Nullable SourceFile after) {
        this(before, after, after == null ? List.of() : after.getMarkers().findFirst(RecipesThatMadeChanges.class)
                .map(RecipesThatMadeChanges::getRecipes)
                .orElse(List.of()));
    }

    /** The descriptors of the innermost recipe of each stack that changed the file. */
    public List<RecipeDescriptor> getRecipeDescriptorsThatMadeChanges() {
        Map<String, RecipeDescriptor> byName = new LinkedHashMap<>();
        for (List<Recipe> stack : recipesThatMadeChanges) {
            if (!stack.isEmpty()) {
                Recipe recipe = stack.get(stack.size() - 1);
                byName.computeIfAbsent(recipe.getName(), n -> recipe.getDescriptor());
            }
        }
        return new ArrayList<>(byName.values());
    }

    public String diff(@Nullable Path relativeTo, PrintOutputCapture.MarkerPrinter markerPrinter) {
        Set<Recipe> recipes = new LinkedHashSet<>();
        recipesThatMadeChanges.forEach(stack -> recipes.addAll(stack));
        try (InMemoryDiffEntry entry = new InMemoryDiffEntry(
                before == null ? null : before.getSourcePath(),
                after == null ? null : after.getSourcePath(),
                relativeTo,
                print(before, markerPrinter),
                print(after, markerPrinter),
                recipes,
                before == null ? FileMode.MISSING : FileMode.REGULAR_FILE,
                after == null ? FileMode.MISSING : FileMode.REGULAR_FILE,
                before instanceof Binary || after instanceof Binary)) {
            return entry.getDiff(false);
        }
    }

    private static byte[] print(@Nullable SourceFile sourceFile, PrintOutputCapture.MarkerPrinter markerPrinter) {
        if (sourceFile == null) {
            return new byte[0];
        }
        if (sourceFile instanceof Binary binary) {
            return binary.printAllAsBytes(new InMemoryExecutionContext());
        }
        return sourceFile.printAll(new PrintOutputCapture<>(0, markerPrinter)).getBytes(StandardCharsets.UTF_8);
    }
}

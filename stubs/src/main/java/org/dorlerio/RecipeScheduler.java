// Stand-in for the outside refactoring engine's RecipeScheduler: runs a recipe and its sub-recipes over every
// source file of the set, cycle after cycle until nothing changes (at least minCycles, at most maxCycles).
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.RecipesThatMadeChanges;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecipeScheduler {

    public RecipeRun scheduleRun(Recipe recipe, LargeSourceSet sourceSet, ExecutionContext ctx, int maxCycles, int minCycles) {
        sourceSet.setRecipe(List.of(recipe));
        LargeSourceSet current = sourceSet;
        for (int cycle = 1; cycle <= maxCycles; cycle++) {
            current.beforeCycle();
            AtomicBoolean changed = new AtomicBoolean();
            current = current.edit(before -> {
                List<List<Recipe>> madeChanges = new ArrayList<>();
                SourceFile after = apply(recipe, new ArrayList<>(), before, ctx, madeChanges);
                if (after == before) {
                    return before;
                }
                changed.set(true);
                if (after == null) {
                    return null;
                }
                Set<List<Recipe>> stacks = new LinkedHashSet<>(madeChanges);
                after.getMarkers().findFirst(RecipesThatMadeChanges.class).ifPresent(m -> stacks.addAll(m.getRecipes()));
                return after.withMarkers(after.getMarkers().setByType(
                        new RecipesThatMadeChanges(Tree.randomId(), new ArrayList<>(stacks))));
            });
            boolean done = cycle >= minCycles && !changed.get();
            current.afterCycle(done || cycle == maxCycles);
            if (done) {
                break;
            }
        }
        return new RecipeRun(current.getChangeset(), DataTableStore.of(ctx));
    }

    private static @Nullable SourceFile apply(Recipe recipe, List<Recipe> parentStack, SourceFile before,
                                              ExecutionContext ctx, List<List<Recipe>> madeChanges) {
        List<Recipe> stack = new ArrayList<>(parentStack);
        stack.add(recipe);
        SourceFile after = before;
        try {
            after = (SourceFile) recipe.getVisitor().visit(before, ctx);
        } catch (Throwable t) {
            ctx.getOnError().accept(t);
        }
        if (after != before) {
            madeChanges.add(stack);
        }
        for (Recipe child : recipe.getRecipeList()) {
            if (after == null) {
                break;
            }
            after = apply(child, stack, after, ctx, madeChanges);
        }
        return after;
    }
}

// Stand-in for the outside refactoring engine's InMemoryLargeSourceSet: a list of source files kept in memory;
// its changeset compares each file with the one it started as (matched by id).
package org.dorlerio.internal;

import org.dorlerio.Changeset;
import org.dorlerio.LargeSourceSet;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

public class InMemoryLargeSourceSet implements LargeSourceSet {
    private final List<SourceFile> initial;
    private List<SourceFile> current;

    public InMemoryLargeSourceSet(List<SourceFile> sourceFiles) {
        this.initial = List.copyOf(sourceFiles);
        this.current = new ArrayList<>(sourceFiles);
    }

    @Override
    public void setRecipe(List<Recipe> recipeStack) {
    }

    @Override
    public void beforeCycle() {
    }

    @Override
    public LargeSourceSet edit(UnaryOperator<SourceFile> map) {
        List<SourceFile> mapped = new ArrayList<>(current.size());
        for (SourceFile sourceFile : current) {
            SourceFile after = map.apply(sourceFile);
            if (after != null) {
                mapped.add(after);
            }
        }
        current = mapped;
        return this;
    }

    @Override
    public LargeSourceSet generate(@Nullable Collection<? extends SourceFile> sourceFiles) {
        if (sourceFiles != null) {
            current.addAll(sourceFiles);
        }
        return this;
    }

    @Override
    public void afterCycle(boolean lastCycle) {
    }

    @Override
    public Changeset getChangeset() {
        Map<UUID, SourceFile> after = new LinkedHashMap<>();
        for (SourceFile sourceFile : current) {
            after.put(sourceFile.getId(), sourceFile);
        }
        List<Result> results = new ArrayList<>();
        for (SourceFile before : initial) {
            SourceFile a = after.remove(before.getId());
            if (a != before) {
                results.add(new Result(before, a));
            }
        }
        for (SourceFile generated : after.values()) {
            results.add(new Result(null, generated));
        }
        return new Changeset() {
            @Override
            public int size() {
                return results.size();
            }

            @Override
            public List<Result> getPage(int offset, int size) {
                return results.subList(Math.min(offset, results.size()), Math.min(offset + size, results.size()));
            }
        };
    }

    @Override
    public @Nullable SourceFile getBefore(Path sourcePath) {
        for (SourceFile sourceFile : initial) {
            if (sourceFile.getSourcePath().equals(sourcePath)) {
                return sourceFile;
            }
        }
        return null;
    }
}

// Stand-in for the outside refactoring engine's DeclarativeRecipe: a recipe declared in YAML as a named list of
// other recipes (by name, with options), resolved through the Environment it was loaded into.
package org.dorlerio.config;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.Validated;
import org.dorlerio.internal.lang.Nullable;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class DeclarativeRecipe extends Recipe {
    private final transient String name;
    private final transient @Nullable String displayName;
    private final transient @Nullable String description;
    private final transient @Nullable Duration estimatedEffortPerOccurrence;
    private final transient URI source;
    /** Each entry: recipe name and its options. */
    private final transient List<Map.Entry<String, Map<String, Object>>> uninitialized;
    private transient @Nullable Function<String, @Nullable Recipe> lookup;

    DeclarativeRecipe(String name, @Nullable String displayName, @Nullable String description,
                      @Nullable Duration estimatedEffortPerOccurrence, URI source,
                      List<Map.Entry<String, Map<String, Object>>> recipeList) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.estimatedEffortPerOccurrence = estimatedEffortPerOccurrence;
        this.source = source;
        this.uninitialized = recipeList;
    }

    @SuppressWarnings("unchecked")
    static DeclarativeRecipe fromYaml(Map<String, Object> document, URI source) {
        List<Map.Entry<String, Map<String, Object>>> recipeList = new ArrayList<>();
        Object list = document.get("recipeList");
        if (list instanceof List<?> entries) {
            for (Object entry : entries) {
                if (entry instanceof String recipeName) {
                    recipeList.add(Map.entry(recipeName, Map.of()));
                } else if (entry instanceof Map<?, ?> map && map.size() == 1) {
                    Map.Entry<?, ?> only = map.entrySet().iterator().next();
                    Map<String, Object> options = only.getValue() instanceof Map<?, ?> o ?
                            new LinkedHashMap<>((Map<String, Object>) o) : Map.of();
                    recipeList.add(Map.entry(String.valueOf(only.getKey()), options));
                } else {
                    throw new IllegalArgumentException("Invalid recipeList entry in " + document.get("name") + ": " + entry);
                }
            }
        }
        Object effort = document.get("estimatedEffortPerOccurrence");
        return new DeclarativeRecipe((String) document.get("name"), (String) document.get("displayName"),
                (String) document.get("description"), effort == null ? null : Duration.parse(effort.toString()),
                source, recipeList);
    }

    void initialize(Function<String, @Nullable Recipe> lookup) {
        this.lookup = lookup;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public @Nullable Duration getEstimatedEffortPerOccurrence() {
        return estimatedEffortPerOccurrence != null ? estimatedEffortPerOccurrence : super.getEstimatedEffortPerOccurrence();
    }

    @Override
    public List<Recipe> getRecipeList() {
        List<Recipe> recipes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : uninitialized) {
            Recipe recipe = lookup == null ? null : lookup.apply(entry.getKey());
            if (recipe != null) {
                recipes.add(entry.getValue().isEmpty() ? recipe : recipe.withOptions(entry.getValue()));
            }
        }
        return recipes;
    }

    @Override
    public Validated<Object> validate(ExecutionContext ctx) {
        Validated<Object> validated = Validated.valid(name, this);
        for (Map.Entry<String, Map<String, Object>> entry : uninitialized) {
            if (lookup == null || lookup.apply(entry.getKey()) == null) {
                Validated<Object> invalid = Validated.invalid(entry.getKey(), null,
                        "recipe '" + entry.getKey() + "' in " + name + " (" + source + ") does not exist");
                validated = validated.isValid() ? invalid : validated.or(invalid);
            }
        }
        return validated;
    }
}

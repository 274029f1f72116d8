/*
 * Models the recipes a dev center configuration refers to, either as a security entry or as a
 * measure entry. Each entry wraps a Recipe, which holds an id and a list of name/value Options.
 * Every type converts to and from plain nested maps through asMap and fromMap. isRecipe matches an
 * entry against a recipe id and an option map, treating null and empty options alike.
 */
package io.moderne.cli.commands.devcenter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

public interface DevCenterRecipe {

    @Nullable
    String getTitle();

    String getRecipeId();

    @Nullable
    Map<String, Object> getOptions();

    /**
     * Both the id and the options must agree, so an entry with id "a" and null options matches a
     * request for "a" with an empty map.
     */
    default boolean isRecipe(String recipeId, Map<String, Object> options) {
        if (Objects.equals(getRecipeId(), recipeId) &&
            isOptionEqual(getOptions(), options)) {
            return true;
        }
        return false;
    }

    /**
     * Null and empty count as equal. Otherwise plain Map equality applies, so key order is ignored
     * but value types must match: a stored String "1" does not equal an Integer 1.
     */
    static boolean isOptionEqual(@Nullable Map<String, Object> options, @Nullable Map<String, Object> otherOptions) {
        if (options == null || options.isEmpty()) {
            if (otherOptions == null || otherOptions.isEmpty()) {
                return true;
            }
            return false;
        }
        return Objects.equals(options, otherOptions);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class DevCenterSecurityRecipe implements DevCenterRecipe {
        /**
         * The no-args constructor leaves this null, and getRecipeId, getOptions and asMap all
         * dereference it.
         */
        DevCenterRecipe.Recipe recipe;
        @Nullable
        String name;

        @Override
        public @Nullable String getTitle() {
            return name;
        }

        @Override
        public String getRecipeId() {
            return recipe.id;
        }

        @Override
        public @Nullable Map<String, Object> getOptions() {
            if (recipe.options != null) {
                // Option names must be distinct and values non-null here, because Collectors.toMap
                // throws on a duplicate key or a null value.
                return recipe.options.stream().collect(Collectors.toMap(Option::getName, Option::getValue));
            }
            // Missing options become an empty map, which isOptionEqual treats the same as null.
            return Collections.emptyMap();
        }

        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            // LinkedHashMap keeps recipe before name. A null name is left out, and fromMap then
            // reads it back as null.
            map.put("recipe", recipe.asMap());
            if (name != null) {
                map.put("name", name);
            }

            return map;
        }

        public static DevCenterSecurityRecipe fromMap(Map<String, Object> map) {
            // The casts are unchecked, so "recipe" must hold a map with String keys and "name"
            // must be a String or absent.
            DevCenterSecurityRecipe devCenterSecurityRecipe = new DevCenterSecurityRecipe(
            Recipe.fromMap((Map<String, Object>) map.get("recipe")),
            (String) map.get("name"));
            return devCenterSecurityRecipe;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class DevCenterMeasureRecipe implements DevCenterRecipe {
        String name;
        DevCenterRecipe.Recipe recipe;

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public String getRecipeId() {
            return recipe.id;
        }

        @Override
        public @Nullable Map<String, Object> getOptions() {
            if (recipe.options != null) {
                // Unlike the security variant, options with a null name or a null value are
                // dropped first, so toMap never sees a null value. Duplicate names still throw.
                return recipe.options.stream()
                        .filter(option -> {
                            if (option.getName() != null) {
                                return true;
                            }
                            return false;
                        })
                        .filter(option -> {
                            if (option.getValue() != null) {
                                return true;
                            }
                            return false;
                        })
                        .collect(Collectors.toMap(Option::getName, Option::getValue));
            }
            return Collections.emptyMap();
        }

        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            // The name is written even when it is null, unlike the security variant.
            map.put("name", name);
            map.put("recipe", recipe.asMap());

            return map;
        }

        public static DevCenterMeasureRecipe fromMap(Map<String, Object> map) {
            DevCenterMeasureRecipe devCenterMeasureRecipe = new DevCenterMeasureRecipe(
            (String) map.get("name"),
            Recipe.fromMap((Map<String, Object>) map.get("recipe")));
            return devCenterMeasureRecipe;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class Recipe {
        String id;
        /**
         * Stays null when the source map had no options, and asMap then leaves the key out.
         */
        List<Option> options;

        public static Recipe fromMap(Map<String, Object> map) {
            Recipe recipe = new Recipe();
            recipe.id = (String) map.get("id");
            if (map.get("options") != null) {
                // Each list element must be a map that holds String name and value entries, or a
                // cast fails during conversion.
                recipe.options = ((List<Map<String, Object>>) map.get("options")).stream()
                        .map(Option::fromMap)
                        .collect(Collectors.toList());
            }
            return recipe;
        }

        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            map.put("id", id);

            if (options != null) {
                map.put("options", options.stream().map(Option::asMap).collect(Collectors.toList()));
            }
            return map;
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class Option {
        String name;
        String value;

        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<>();

            // Both keys are always written, even when null, so fromMap restores them as null.
            map.put("name", name);
            map.put("value", value);

            return map;
        }

        public static Option fromMap(Map<String, Object> map) {
            return new Option((String) map.get("name"), (String) map.get("value"));
        }
    }
}

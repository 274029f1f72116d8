// Stand-in for the outside refactoring engine's Environment: the recipes declared in YAML resources and the
// concrete Recipe classes found in recipe jars, looked up by name.
package org.dorlerio.config;

import org.dorlerio.Recipe;
import org.dorlerio.internal.lang.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Environment {
    private final Map<String, Recipe> recipes;
    private final List<ClassLoader> classLoaders;

    private Environment(Map<String, Recipe> recipes, List<ClassLoader> classLoaders) {
        this.recipes = recipes;
        this.classLoaders = classLoaders;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Collection<Recipe> listRecipes() {
        return List.copyOf(recipes.values());
    }

    public Collection<RecipeDescriptor> listRecipeDescriptors() {
        List<RecipeDescriptor> descriptors = new ArrayList<>();
        for (Recipe recipe : recipes.values()) {
            descriptors.add(recipe.getDescriptor());
        }
        return descriptors;
    }

    /** The named recipe; several names make one recipe running them in order. */
    public Recipe activateRecipes(String... names) {
        List<Map.Entry<String, Map<String, Object>>> list = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            if (lookup(name) == null) {
                missing.add(name);
            }
            list.add(Map.entry(name, Map.of()));
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Recipe(s) not found: " + String.join(", ", missing));
        }
        if (names.length == 1) {
            return lookup(names[0]);
        }
        DeclarativeRecipe composite = new DeclarativeRecipe("org.dorlerio.config.CompositeRecipe", "Your recipe",
                "A recipe made of the recipes activated together.", null, URI.create("recipe://composite"), list);
        composite.initialize(this::lookup);
        return composite;
    }

    /** A declared or scanned recipe, or else a Recipe class of that name with a public no-argument constructor. */
    @Nullable
    Recipe lookup(String name) {
        Recipe recipe = recipes.get(name);
        if (recipe != null) {
            return recipe;
        }
        List<ClassLoader> loaders = new ArrayList<>(classLoaders);
        loaders.add(Environment.class.getClassLoader());
        for (ClassLoader loader : loaders) {
            try {
                Recipe instance = instantiate(Class.forName(name, false, loader));
                if (instance != null) {
                    return instance;
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // try the next loader
            }
        }
        return null;
    }

    private static @Nullable Recipe instantiate(Class<?> c) {
        if (!Recipe.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()) ||
            !Modifier.isPublic(c.getModifiers())) {
            return null;
        }
        try {
            Constructor<?> ctor = c.getConstructor();
            return (Recipe) ctor.newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    public static class Builder {
        private final List<YamlResourceLoader> yamlLoaders = new ArrayList<>();
        private final List<Class<?>> recipeClasses = new ArrayList<>();
        private final List<ClassLoader> classLoaders = new ArrayList<>();

        public Builder load(YamlResourceLoader loader) {
            yamlLoaders.add(loader);
            return this;
        }

        /**
         * Finds the recipes in a jar: YAML declarations under META-INF and the public concrete Recipe
         * classes, loaded through the class loader.
         */
        public Builder scanJar(Path jar, Collection<Path> dependencies, ClassLoader classLoader) {
            classLoaders.add(classLoader);
            try (JarFile jarFile = new JarFile(jar.toFile())) {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (name.startsWith("META-INF/") && (name.endsWith(".yml") || name.endsWith(".yaml"))) {
                        try (InputStream in = jarFile.getInputStream(entry)) {
                            load(new YamlResourceLoader(in, URI.create("jar:" + jar.toUri() + "!/" + name), new Properties()));
                        } catch (RuntimeException e) {
                            // not a YAML document this stand-in can read: skip it
                        }
                    } else if (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")
                               && !name.endsWith("package-info.class")) {
                        String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                        try {
                            Class<?> c = Class.forName(className, false, classLoader);
                            if (Recipe.class.isAssignableFrom(c)) {
                                recipeClasses.add(c);
                            }
                        } catch (ClassNotFoundException | LinkageError ignored) {
                            // a class that does not load is no recipe we can offer
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        public Environment build() {
            Map<String, Recipe> recipes = new LinkedHashMap<>();
            for (Class<?> c : recipeClasses) {
                Recipe recipe = instantiate(c);
                if (recipe != null) {
                    recipes.put(recipe.getName(), recipe);
                }
            }
            List<DeclarativeRecipe> declarative = new ArrayList<>();
            for (YamlResourceLoader loader : yamlLoaders) {
                for (DeclarativeRecipe recipe : loader.listRecipes()) {
                    declarative.add(recipe);
                    recipes.put(recipe.getName(), recipe);
                }
            }
            Environment env = new Environment(recipes, List.copyOf(classLoaders));
            for (DeclarativeRecipe recipe : declarative) {
                recipe.initialize(env::lookup);
            }
            return env;
        }
    }
}

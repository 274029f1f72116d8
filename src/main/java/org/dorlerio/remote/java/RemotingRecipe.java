package org.dorlerio.remote.java;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.dorlerio.Recipe;
import org.dorlerio.config.RecipeDescriptor;

/**
 * A recipe named by a descriptor from the other end: the recipe class of that name, loaded by the
 * context class loader and made with its no-argument constructor, runs beneath it.
 */
public class RemotingRecipe extends Recipe {
    private final RecipeDescriptor descriptor;

    public RemotingRecipe(RecipeDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public String getDisplayName() {
        return descriptor.getDisplayName() == null || descriptor.getDisplayName().isEmpty() ?
                descriptor.getName() : descriptor.getDisplayName();
    }

    @Override
    public List<Recipe> getRecipeList() {
        try {
            Class<?> recipeClass = Class.forName(descriptor.getName(), true, Thread.currentThread().getContextClassLoader());
            if (!Recipe.class.isAssignableFrom(recipeClass)) {
                throw new ClassNotFoundException(descriptor.getName() + " is not a recipe");
            }
            return List.of((Recipe) recipeClass.getConstructor().newInstance());
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Loads the recipe selected in the IDE from the active.recipe properties file in the .moderne
 * configuration directory, and returns it as a RecipeListing. If there is no classpath property,
 * the recipe id is looked up in the marketplace opened for the working directory. Otherwise the
 * recipe is built from the listed jars, plus an optional YAML source file, activated, and wrapped
 * in an IdeRecipe.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.dorlerio.Recipe;
import org.dorlerio.config.Environment;
import org.dorlerio.config.YamlResourceLoader;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;

public class ActiveRecipe {
    public static RecipeListing load(Path workingDirectory) {
        Path activeRecipe = ConfigurationDirectory.dotModerne()
                .resolve("active.recipe");
        // A missing file, or a directory with that name, means no recipe was selected.
        if (!Files.isRegularFile(activeRecipe)) {
            throw new CommandException("No active recipe found. Select an active recipe from the IDE.");
        }

        try (InputStream is = Files.newInputStream(activeRecipe)) {
            Properties props = new Properties();
            props.load(is);

            String recipeId = props.getProperty("recipe");
            // A blank or absent classpath gives null, which selects the marketplace lookup below;
            // "a.jar,b.jar" becomes [a.jar, b.jar], and spaces around the commas are not trimmed.
            List<Path> classpath = StringUtils.isBlank(props.getProperty("classpath")) ? null :
                    Arrays.stream(props.getProperty("classpath").split(",")).map(Paths::get).collect(Collectors.toList());
            if (classpath == null) {
                RecipeMarketplace recipeMarketplace = new RecipeMarketplaceConfiguration()
                        .open(workingDirectory);
                RecipeListing listing = recipeMarketplace.findRecipe(recipeId);
                if (listing == null) {
                    throw new CommandException("Active recipe '" + recipeId + "' is no longer in the recipe marketplace.",
                            "Run `mod config recipes active delete` to clear the stale active recipe, then select a new one from the IDE or with `mod config recipes search`.");
                }
                return listing;
            }
            // A blank or absent required.options gives an empty list rather than null.
            List<String> requiredOptions = StringUtils.isBlank(props.getProperty("required.options"))
                    ? Collections.emptyList()
                    : Arrays.asList(props.getProperty("required.options").split(","));
            String sourceFile = props.getProperty("source.file");

            // Only a source file ending in .yml or .yaml is read with YamlResourceLoader; any
            // other source file is ignored, and the recipe comes from the jar scan alone.
            boolean isYaml = sourceFile != null && (sourceFile.endsWith(".yml") || sourceFile.endsWith(".yaml"));
            // The first classpath entry is used as the recipe jar here, in scanJar and in
            // IdeRecipe, so it must be listed first.
            CliRecipeClassLoader classLoader = new CliRecipeClassLoader(classpath.get(0), classpath);

            Environment.Builder envBuilder = Environment.builder();
            if (isYaml) {
                try (InputStream yamlIs = Files.newInputStream(Paths.get(sourceFile))) {
                    envBuilder.load(new YamlResourceLoader(yamlIs, Paths.get(sourceFile).toUri(), new Properties()));
                }
                envBuilder.scanJar(classpath.get(0), classpath, classLoader);
            } else {
                envBuilder.scanJar(classpath.get(0), classpath, classLoader);
            }
            Environment environment = envBuilder.build();
            Recipe recipe = environment.activateRecipes(recipeId);
            return new IdeRecipe(recipe, classpath.get(0), requiredOptions,
                    StringUtils.isBlank(props.getProperty("java.home")) ? null :
                            Paths.get(props.getProperty("java.home")));
        } catch (IOException e) {
            // Failures reading the properties file or the YAML source surface as a
            // CommandException carrying the cause.
            throw new CommandException("Failed to load active recipe configuration", e);
        }
    }
}

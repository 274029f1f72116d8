/*
 * Writes every recipe in the local marketplace to a pretty-printed JSON array, one object per
 * recipe with its artifact, id, name and description. All objects are built in memory first. Then
 * the parent directory is made and the whole text is written in one UTF-8 write, with failures
 * raised as CommandException.
 */
package io.moderne.cli.commands.config.recipe;

import com.google.gson.GsonBuilder;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.CommandException;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "json", header = "Export recipe details as JSON.",
        description = "", descriptionHeading = " ")
class ExportJson extends StandardCommand {
    @CommandLine.Parameters(arity = "1", description = "The path to the output JSON file.")
    Path output;

    @Override
    public void run() {
        RecipeMarketplace marketplace = new RecipeMarketplace();
        List<Map<String, String>> items = new ArrayList<>();
        for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> e : marketplace.listByArtifact().entrySet()) {
            List<RecipeDescriptor> recipes = e.getValue();
            for (RecipeDescriptor rd : recipes) {
                // A LinkedHashMap keeps insertion order, so each JSON object lists its keys as
                // artifact, id, name, description.
                Map<String, String> recipeDetails = new LinkedHashMap<>();
                recipeDetails.put("artifact", e.getKey().toString());
                recipeDetails.put("id", rd.getName());
                recipeDetails.put("name", rd.getDisplayName());
                recipeDetails.put("description", rd.getDescription());
                items.add(recipeDetails);
            }
        }

        // This runs after collection, so the marketplace is read before any directory is made; a
        // bare file name has no parent and skips this step.
        if (output.getParent() != null && !Files.exists(output.getParent()) && !output.getParent().toFile().mkdirs())
            throw new CommandException("Could not create directory for output file " + output);

        try {
            // Files.write with no options creates the file or truncates an existing one.
            Files.write(output, new GsonBuilder().setPrettyPrinting().create().toJson(items).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CommandException("Could not write to output file " + output, e);
        }
    }
}

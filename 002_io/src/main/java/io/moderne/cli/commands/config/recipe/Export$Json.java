/*
 * Exports the same recipe data as the CSV command, but as a pretty-printed JSON array with one
 * object per recipe. The whole list is built in memory from listByArtifact before any directory is
 * created or the file is touched. The text is then written in a single Files.write call. Directory
 * and write failures become CommandExceptions naming the output path.
 */
package io.moderne.cli.commands.config.recipe;

import com.google.gson.GsonBuilder;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "json",
        header = "Export recipe details as JSON.",
        description = "", descriptionHeading = " ")
class Export$Json extends StandardCommand {
    @Parameters(
            arity = "1",
            description = "The path to the output JSON file.")
    Path output;

    @Override
    public void run() {
        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();

        List<Map<String, String>> recipeDetails = new ArrayList<>();
        for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> entry : recipeMarketplace.listByArtifact().entrySet()) {
            for (RecipeDescriptor recipe : entry.getValue()) {
                // LinkedHashMap keeps the key order artifact, id, name, description in every JSON
                // object. Values are passed through unaltered: unlike the CSV export, commas and
                // newlines survive because Gson escapes them.
                Map<String, String> details = new LinkedHashMap<>();
                details.put("artifact", entry.getKey().toString());
                details.put("id", recipe.getName());
                details.put("name", recipe.getDisplayName());
                details.put("description", recipe.getDescription());
                recipeDetails.add(details);
            }
        }

        // The parent directory is created only when it is missing. A bare file name has no parent
        // and skips this step.
        if (output.getParent() != null && !Files.exists(output.getParent()) && !output.getParent().toFile().mkdirs()) {
            throw new CommandException("Could not create directory for output file " + output);
        }
        try {
            // With no open options, Files.write creates the file or truncates an existing one
            // before writing.
            Files.write(
                    output,
                    new GsonBuilder().setPrettyPrinting().create().toJson(recipeDetails)
                            .getBytes());
        } catch (IOException e) {
            throw new CommandException("Could not write to output file " + output, e);
        }
    }
}

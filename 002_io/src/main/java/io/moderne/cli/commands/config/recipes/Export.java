/*
 * Exports every recipe the marketplace lists, grouped by artifact, to a file named on the command
 * line, as either a pretty-printed JSON array or CSV rows. Both subcommands build a fresh
 * RecipeMarketplace and walk its listByArtifact map artifact by artifact. Each makes the output
 * path absolute and creates its parent directories before writing. It then reports the recipe
 * count and a link to the file, and rethrows a write failure as a CommandException carrying that
 * link.
 */
package io.moderne.cli.commands.config.recipes;

import com.google.gson.GsonBuilder;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

/**
 * Groups the json and csv subcommands under export.
 */
@CommandLine.Command(name = "export", header = "Export the recipe catalog for study by different tools.",
        description = "", descriptionHeading = " ",
        subcommands = {Export.Json.class, Export.Csv.class})
public class Export extends StandardCommand {
    
    @CommandLine.Command(name = "json", header = "Export recipe details as JSON.",
            description = "", descriptionHeading = " ")
    static class Json extends StandardCommand {
        /**
         * Arity 1 makes the output path a required positional argument.
         */
        @CommandLine.Parameters(arity = "1", description = "The path to the output JSON file.")
        Path output;

        @Override
        public void run() {
            var marketplace = new RecipeMarketplace();

            var recipeInfo = new ArrayList<Map<String, String>>();
            for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> entry : marketplace.listByArtifact().entrySet()) {
                for (RecipeDescriptor recipe : entry.getValue()) {
                    // LinkedHashMap keeps insertion order, so each JSON object lists artifact, id,
                    // name and description in that order.
                    Map<String, String> recipeElement = new LinkedHashMap<>();
                    recipeElement.put("artifact", entry.getKey().toString());
                    recipeElement.put("id", recipe.getName());
                    recipeElement.put("name", recipe.getDisplayName());
                    recipeElement.put("description", recipe.getDescription());
                    recipeInfo.add(recipeElement);
                }
            }

            // The path is made absolute before calling getParent, because a bare name like
            // "out.json" has no parent and getParent would return null.
            output = output.toAbsolutePath();
            FileUtils.createDirectoriesIfNotExists(output.getParent());
            try {
                // The whole array is serialized to one string in memory, then encoded with the
                // platform default charset.
                Files.write(output, new GsonBuilder().setPrettyPrinting().create().toJson(recipeInfo).getBytes());
                printStep("Wrote " + recipeInfo.size() + " recipes.");
                printNextSteps(Collections.singletonList("Open " + Links.link(output)));
            } catch (IOException e) {
                throw new CommandException("Could not write to output file " + Links.link(output), e);
            }
        }
    }

    @CommandLine.Command(name = "csv", header = "Export recipe details as CSV.",
            description = "", descriptionHeading = " ")
    static class Csv extends StandardCommand {
        @CommandLine.Parameters(arity = "1", description = "The path to the output CSV file.")
        Path output;

        /**
         * SneakyThrows lets checked exceptions not caught below escape run without being declared.
         */
        @Override
        @SneakyThrows
        public void run() {
            var marketplace = new RecipeMarketplace();
            output = output.toAbsolutePath();
            FileUtils.createDirectoriesIfNotExists(output.getParent());
            // Try-with-resources closes the writer, which flushes buffered rows; a failure to open
            // the stream lands in the catch below.
            try (var out = new PrintWriter(Files.newOutputStream(output))) {
                int recipeCount = 0;
                // Unlike the JSON export, the artifact comes last here, written through its
                // toString.
                out.println("id,name,description,artifact");
                for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> entry : marketplace.listByArtifact().entrySet()) {
                    // For example, the description "Fixes a,\nb" becomes "Fixes a b": the newline
                    // turns into a space and the comma is dropped.
                    for (RecipeDescriptor recipe : entry.getValue()) {
                        // commas are stripped from free text so each recipe stays a single CSV row
                        out.println(recipe.getName() + "," +
                                recipe.getDisplayName().replace(",", "") + "," +
                                recipe.getDescription().replace('\n', ' ').replace(",", "") + "," +
                                entry.getKey());
                        // Counts recipe rows only, so the header line is not included in the
                        // reported total.
                        recipeCount++;
                    }
                }
                printStep("Wrote " + recipeCount + " recipes.");
                printNextSteps(Collections.singletonList("Open " + Links.link(output)));
            } catch (IOException e) {
                throw new CommandException("Could not write to output file " + Links.link(output), e);
            }
        }
    }

}

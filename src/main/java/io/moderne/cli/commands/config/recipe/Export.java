/*
 * Registers an export command whose two subcommands read each recipe descriptor that a fresh
 * RecipeMarketplace lists by artifact, and write one record per recipe to the path given as the
 * only parameter. The json subcommand collects the records into a list of ordered maps and
 * serializes them in a single write. The csv subcommand streams rows through a PrintWriter
 * instead. Both create a missing parent directory first and turn write failures into a
 * CommandException that names the output path.
 */
package io.moderne.cli.commands.config.recipe;

import com.google.gson.GsonBuilder;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;

import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@SuperBuilder
@CommandLine.Command(name = "export", header = "Export the recipe catalog for study by different tools.",
        description = "", descriptionHeading = " ",
        subcommands = {Export.Json.class, Export.Csv.class})
public class Export extends StandardCommand {

    // Because a constructor is declared next to @SuperBuilder, Java supplies no implicit default
    // constructor, so this no-argument one is what lets picocli create the command by reflection;
    // the nested commands get theirs from @NoArgsConstructor.
    public Export() {
    }

    @SuperBuilder
    @NoArgsConstructor
    @CommandLine.Command(name = "json", header = "Export recipe details as JSON.", description = "", descriptionHeading = " ")
    @SuppressWarnings({"FieldMayBeFinal", "FieldCanBeLocal"})
    static class Json extends StandardCommand {

        @CommandLine.Parameters(arity = "1", description = "The path to the output JSON file.")
        Path output;

        @Override
        public void run() {
            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            List<Map<String, String>> recipes = new ArrayList<>();
            // The outer loop walks artifacts and the inner loop walks that artifact's recipes, so
            // each record carries the coordinate it came from, and records follow the iteration
            // order of the map that listByArtifact returns.
            for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> byArtifact : recipeMarketplace.listByArtifact().entrySet()) {
                for (RecipeDescriptor recipe : byArtifact.getValue()) {
                    // LinkedHashMap keeps insertion order and Gson writes a map in iteration
                    // order, so every JSON object lists artifact, id, name and description in that
                    // order.
                    Map<String, String> recipeMap = new LinkedHashMap<>();
                    recipeMap.put("artifact", byArtifact.getKey().toString());
                    recipeMap.put("id", recipe.getName());
                    recipeMap.put("name", recipe.getDisplayName());
                    recipeMap.put("description", recipe.getDescription());
                    recipes.add(recipeMap);
                }
            }

            // The parent is null for a bare file name such as recipes.json, which is resolved
            // against the working directory and needs no directory. mkdirs runs only when the
            // parent is missing, and a false result then means it could not be created.
            if (output.getParent() != null && !Files.exists(output.getParent()) && !output.getParent().toFile().mkdirs()) {
                throw new CommandException("Could not create directory for output file " + output);
            }

            // The whole list is built and serialized in memory before the file is touched, so an
            // exception while listing recipes leaves any existing output file as it was.
            try {
                // Files.write creates or truncates the target. getBytes() encodes as UTF-8.
                Files.write(output, new GsonBuilder().setPrettyPrinting().create().toJson(recipes).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new CommandException("Could not write to output file " + output, e);
            }
        }
    }

    @SuperBuilder
    @NoArgsConstructor
    @CommandLine.Command(name = "csv", header = "Export recipe details as CSV.", description = "", descriptionHeading = " ")
    static class Csv extends StandardCommand {

        @CommandLine.Parameters(arity = "1", description = "The path to the output CSV file.")
        Path output;

        @Override
        @SneakyThrows
        public void run() {
            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();

            // Same parent-directory rule as the json subcommand, applied before the file is
            // opened.
            if (output.getParent() != null && !Files.exists(output.getParent()) && !output.getParent().toFile().mkdirs()) {
                throw new CommandException("Could not create directory for output file " + output);
            }

            // The header's column order must match the order in which each row below concatenates
            // its fields. Both resources close after the rows are written, the writer first.
            try (OutputStream os = Files.newOutputStream(output); PrintWriter writer = new PrintWriter(os)) {
                writer.println("id,name,description,artifact");
                for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> byArtifact : recipeMarketplace.listByArtifact().entrySet()) {
                    for (RecipeDescriptor recipe : byArtifact.getValue()) {
                        // Commas and double quotes are removed from the name and description, and
                        // line breaks in both become spaces, so each recipe stays one four-field row. For
                        // example, "Find, replace" is written as "Find replace". The id and
                        // artifact are written unchanged.
                        writer.println(recipe.getName() + "," + recipe.getDisplayName().replace('\r', ' ').replace('\n', ' ').replace(",", "").replace("\"", "") + "," +
                                recipe.getDescription().replace('\r', ' ').replace('\n', ' ').replace(",", "").replace("\"", "") + "," + byArtifact.getKey().toString());
                    }
                }
                // PrintWriter records write errors instead of throwing them; checkError flushes
                // and reports any. The IOException thrown here is caught just below and wrapped
                // like a failure to open the file.
                if (writer.checkError()) {
                    throw new IOException("Error writing CSV rows");
                }
            } catch (IOException e) {
                throw new CommandException("Could not write to output file " + output, e);
            }
        }
    }
}

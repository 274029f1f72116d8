/*
 * Writes every recipe in the local marketplace to a CSV file with one row per recipe. Rows are
 * grouped by artifact in the order that listByArtifact returns them. The parent directory is
 * created first, then the header and rows are streamed through one writer. Any IOException becomes
 * a CommandException that names the output path.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "csv",
        header = "Export recipe details as CSV.",
        description = "", descriptionHeading = " ")
class Export$Csv extends StandardCommand {
    @Parameters(
            arity = "1",
            description = "The path to the output CSV file.")
    Path output;

    @Override
    public void run() {
        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();

        // A bare file name such as "out.csv" has no parent, so no directory is made. The command
        // fails only when the parent is missing and mkdirs returns false.
        if (output.getParent() != null && !Files.exists(output.getParent()) && !output.getParent().toFile().mkdirs()) {
            throw new CommandException("Could not create directory for output file " + output);
        }

        try (OutputStream os = Files.newOutputStream(output);
             PrintWriter writer = new PrintWriter(os)) {
            writer.println("id,name,description,artifact");

            for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> entry : recipeMarketplace.listByArtifact().entrySet()) {
                for (RecipeDescriptor recipeDescriptor : entry.getValue()) {
                    // Commas are removed from the display name and description, and newlines in
                    // the description become spaces, so every row keeps four columns. For example,
                    // "Fix a, b\nand c" becomes "Fix a b and c". The ID and artifact are written
                    // unchanged.
                    writer.println(
                            recipeDescriptor.getName() + "," +
                                    recipeDescriptor.getDisplayName().replace(",", "") + "," +
                                    recipeDescriptor.getDescription().replace('\n', ' ').replace(",", "") + "," +
                                    entry.getKey().toString());
                }
            }

        } catch (IOException e) {
            throw new CommandException("Could not write to output file " + output, e);
        }
    }
}

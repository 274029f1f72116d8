/*
 * Writes every recipe in the local marketplace to a CSV file, one row per recipe, walking the
 * recipes artifact by artifact. The parent directory is made first, and write failures surface as
 * a CommandException naming the file.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.CommandException;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "csv", header = "Export recipe details as CSV.",
        description = "", descriptionHeading = " ")
class ExportCsv extends StandardCommand {
    @CommandLine.Parameters(arity = "1", description = "The path to the output CSV file.")
    Path output;

    @SneakyThrows
    @Override
    public void run() {
        RecipeMarketplace marketplace = new RecipeMarketplace();

        // A bare file name has no parent and skips this step; a missing parent that cannot be made
        // stops the command.
        if (output.getParent() != null && !Files.exists(output.getParent()) && !output.getParent().toFile().mkdirs())
            throw new CommandException("Could not create directory for output file " + output);

        try (OutputStream out = Files.newOutputStream(output)) {
            try (PrintWriter writer = new PrintWriter(out)) {
                writer.println("id,name,description,artifact");
                for (Map.Entry<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> e : marketplace.listByArtifact().entrySet()) {
                    List<RecipeDescriptor> recipes = e.getValue();
                    for (RecipeDescriptor rd : recipes) {
                        // Commas are stripped from the name and description, and description
                        // newlines become spaces, which keeps four columns: "Find, replace"
                        // becomes "Find replace".
                        writer.println(rd.getName() + "," + rd.getDisplayName().replace(",", "") + "," + rd.getDescription().replace('\n', ' ').replace(",", "") + "," + e.getKey().toString());
                    }
                }
                // PrintWriter records write errors rather than throwing, so the flag is turned
                // into an IOException for the catch below.
                if (writer.checkError())
                    throw new IOException("Error writing CSV rows");

            }
        } catch (IOException e) {
            throw new CommandException("Could not write to output file " + output, e);
        }
    }
}

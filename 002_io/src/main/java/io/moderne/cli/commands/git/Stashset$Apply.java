/*
 * Applies a saved multi-repository stash to each listed repository and then deletes the stash
 * record. run reads a properties file that maps each repository's string form to a stash commit
 * ref, and it runs git stash apply in every repository that has an entry. loadStash chooses that
 * file, either from the ref parameter or by taking the last-sorting .stash file in the stash
 * directory. The file is deleted only after the loop, once at least one repository was applied or
 * --force is set.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.progress.ProgressBarFactory;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.repository.Repository;
import io.moderne.cli.CommandException;
import io.moderne.commons.ExecShell;
import io.moderne.commons.GlobalConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "apply",
        header = "Performs the equivalent of @|bold git stash apply|@ on multiple repositories.",
        description = "",
        descriptionHeading = " ")
public class Stashset$Apply extends MultiRepositoryCommand {
    @CommandLine.Option(names = "--force",
            description = "Pop the stash after applying it, regardless of whether it made a change.")
    private boolean force;

    @CommandLine.Parameters(index = "1",
            arity = "0..1",
            description = "The stash ref to apply.")
    @Nullable String ref;

    @Override
    @SneakyThrows
    public void run() {
        List<Repository> repositories = listRepositories();

        printStep("Apply stashed changes");

        // Keys are repository string forms as written by the push command, and values are the
        // stash commit hashes.
        Properties stash = new Properties();
        Path stashFile = loadStash();
        try (InputStream is = Files.newInputStream(stashFile)) {
            stash.load(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        int changesApplied = 0;
        try (ProgressBar pb = ProgressBarFactory.create(spec)) {
            pb.setMax(repositories.size());

            for (Repository r : repositories) {
                r.dotModerne();

                printRepository(pb, r);

                // Repositories with no entry in the stash file are passed over and do not add to
                // the count.
                String stashRef = stash.getProperty(r.toString());
                if (stashRef != null) {
                    pb.intermediateResult(new ExecShell("git", r.getRootDir())
                            .params("stash", "apply", stashRef)
                            .run().trim());
                    changesApplied++;
                }

                pb.intermediateResult(" ");
                pb.step();
            }
            pb.finish("Applied stash changeset to " + changesApplied + " repositories.");
        }

        // When nothing was applied and --force is absent, the stash file is kept, so the same
        // stash can be applied again later.
        if (changesApplied > 0 || force) {
            stashFile.toFile().delete();
        }
    }

    private Path loadStash() {
        Path stashDir = GlobalConfiguration.getInstance().dotModerne().resolve("stash");
        Path stashFile = null;
        // An explicit ref is resolved under the stash directory without checking that the file
        // exists, so a wrong name fails in run when the file is opened.
        if (ref != null) {
            stashFile = stashDir.resolve(ref);
        } else if (Files.exists(stashDir)) {
            // pick the stash file whose name sorts last
            for (File f : Objects.requireNonNull(stashDir.toFile().listFiles())) {
                // Names are compared with String.compareTo, so for "a.stash" and "b.stash" the
                // loop ends holding "b.stash".
                if (f.getName().endsWith(".stash") && (stashFile == null || stashFile.toFile().getName().compareTo(f.getName()) < 0)) {
                    stashFile = f.toPath();
                }
            }
        }
        // Reached with no ref when the stash directory is missing or holds no .stash file.
        if (stashFile == null) {
            throw new CommandException("No stash found");
        }

        return stashFile;
    }
}

/*
 * Saves uncommitted work from many repositories into one shared stash file under the Moderne
 * configuration directory, and later replays it. Push runs git stash create in each repository
 * with changes. It appends a "repository=commit" line to a file named by one random group id for
 * the run, then hard-resets the working tree. Apply loads a stash file as Properties, looks up
 * each repository by its string form and runs git stash apply with the recorded commit. That
 * string form is the key both commands share, so Push and Apply must render a repository the same
 * way.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "stashset",
        aliases = "atomicstash",
        header = "Performs the equivalent of @|bold git stash|@ on multiple repositories.",
        description = "Rather than applying one stash at a time, this operates on multiple repositories.\n\n" +
                      "This command does not affect the stash log of the repository, but rather " +
                      "stores the otherwise untracked commit in a multi-repository stash file in Moderne configuration, " +
                      "so the whole 'stashset' can be applied at once atomically.",
        subcommands = {
                Stashset.Apply.class,
                Stashset.Push.class
        })
public class Stashset extends StandardCommand {
    @CommandLine.Command(name = "apply",
            header = "Performs the equivalent of @|bold git stash apply|@ on multiple repositories.",
            description = "",
            descriptionHeading = " ")
    public static class Apply extends MultiRepositoryCommand {
        /**
         * Name of a file inside the stash directory, resolved directly against it. When absent, a
         * .stash file is chosen from that directory instead.
         */
        @CommandLine.Parameters(index = "1", arity = "0..1", description = "The stash ref to apply.")
        @Nullable
        String ref;

        /**
         * Without this flag the stash file is kept when no selected repository had an entry in it,
         * so it can be applied later to another selection.
         */
        @CommandLine.Option(names = "--force", description = "Pop the stash after applying it, regardless of whether it made a change.")
        private boolean force;

        @SneakyThrows
        @Override
        public void run() {
            List<Repository> repos = listRepositories();
            printStep("Apply stashed changes");
            Properties stash = new Properties();
            // Same directory Push writes to, so both subcommands agree on where stash files live.
            Path stashDir = ConfigurationDirectory.dotModerne().resolve("stash");
            Path stashFile = null;
            if (ref != null) {
                stashFile = stashDir.resolve(ref);
            } else if (Files.exists(stashDir)){
                //Look for, and apply, the most recent stash.
                for (File f : Objects.requireNonNull(stashDir.toFile().listFiles())) {
                    // Among files ending in .stash, the greatest name compared as strings wins;
                    // for example, of a.stash and b.stash, b.stash is chosen. Other files in the
                    // directory are ignored.
                    if (f.getName().endsWith(".stash") && (stashFile == null || stashFile.toFile().getName().compareTo(f.getName()) < 0)) {
                        stashFile = f.toPath();
                    }
                }
            }
            // Reached when no ref was given and the directory is missing or holds no .stash file.
            // A ref naming a missing file instead fails while opening it below.
            if (stashFile == null) {
                throw new CommandException("No stash found");
            }
            try (InputStream is = Files.newInputStream(stashFile)) {
                stash.load(is);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Counts only repositories that had an entry in the stash file and ran the apply;
            // metadata-only and unlisted repositories are not counted.
            int stashed = 0;
            try (IndentProgressBar progressBar = createProgressBar()) {
                progressBar.setMax(repos.size());
                for (Repository r : repos) {
                    printRepository(progressBar, r);
                    progressBar.indent();
                    if(r.isMetadataOnly()) {
                        progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    } else {
                        String refLine;
                        // The key is the repository's toString, matching the key Push writes. A
                        // repository without an entry is skipped without a message.
                        if ((refLine = stash.getProperty(r.toString())) != null) {
                            // Runs git in the repository root and shows git's trimmed output as
                            // that repository's result.
                            String result = new ExecShell("git", r.getRootDir(), null)
                                    .params("stash", "apply", refLine)
                                    .readString()
                                    .trim();
                            progressBar.intermediateResult(result);
                            stashed++;
                        }
                    }
                    progressBar.unindent().step();
                }
                progressBar.finish("Applied stash changeset to " + stashed + " repositories.");
            }
            // stashFile cannot be null here because the earlier check throws. Deleting it makes
            // the stash set one-shot: applying the same file again is not possible.
            if (stashed > 0 || force) {
                stashFile.toFile().delete();
            }
        }
    }

    @CommandLine.Command(name = "push",
            header = "Performs the equivalent of @|bold git stash push|@ on multiple repositories.",
            description = "",
            descriptionHeading = " ")
    public static class Push extends MultiRepositoryCommand {
        /**
         * Untracked files are staged with git add -A before the stash commit is made, so the
         * commit and the later reset cover them.
         */
        @CommandLine.Option(names = {"-u", "--include-untracked"}, description = "Include untracked files.")
        private boolean includeUntracked;


        @SneakyThrows
        @Override
        public void run() {
            List<Repository> repos = listRepositories();
            printStep("Stashing changes");
            Path stashFile = null;
            // One id per run, so every repository stashed in this run appends to the same file.
            String groupId = IdGenerator.randomId();
            int stashed = 0;
            try (IndentProgressBar progressBar = createProgressBar()) {
                progressBar.setMax(repos.size());
                for (Repository r : repos) {
                    r.dotModerne();
                    printRepository(progressBar, r);
                    try (Git git = Git.open(r.getRootDir().toFile())) {
                        // Repositories without uncommitted changes are reported and left
                        // untouched.
                        if (GitUtils.hasUncommittedChanges(git)) {
                            // git stash create records the changes as a commit without resetting
                            // the working tree or touching the stash list. It prints nothing when
                            // there is nothing to stash. It takes only a message, so untracked
                            // files are first added to the index to have them recorded.
                            if (includeUntracked) {
                                new ExecShell("git", r.getRootDir(), null)
                                        .params("add", "-A")
                                        .readString();
                            }
                            String ref = new ExecShell("git", r.getRootDir(), null)
                                    .params("stash", "create")
                                    .readString();
                            // Blank output means git recorded nothing, so no entry or file is
                            // written for this repository.
                            if (!StringUtils.isBlank(ref)) {
                                Path stashDir = ConfigurationDirectory.dotModerne().resolve("stash");
                                FileUtils.createDirectoriesIfNotExists(stashDir);
                                // The file is created only when the first repository actually has
                                // something stashed, so a run with no changes leaves no stash file
                                // behind.
                                stashFile = stashDir.resolve(groupId + ".stash");
                                if (!Files.exists(stashFile)) {
                                    // The header line starts with '#', which Properties.load
                                    // treats as a comment, so Apply sees only the repository
                                    // entries.
                                    Files.write(stashFile, new StringBuilder("# ").append(path).append("\n").toString().getBytes(), StandardOpenOption.CREATE);
                                }
                                Files.write(stashFile, (r + "=" + ref + "\n").getBytes(), StandardOpenOption.APPEND);
                                // Shows the first seven characters of the stash commit id as a
                                // short hash.
                                progressBar.intermediateResult("Stashed " + ref.substring(0, 7) + " for " + r.getRootDir());
                                // The changes now live in the recorded commit, so the working tree
                                // is reset to HEAD as git stash push would. Without -u, untracked
                                // files are not in the index and survive the reset.
                                new ExecShell("git", r.getRootDir(), null)
                                        .param("reset")
                                        .arg("--hard")
                                        .readString();
                                stashed++;
                            }
                        } else {
                            progressBar.intermediateResult("No changes to stash");
                        }
                    } catch (GitAPIException | IOException e) {
                        throw new CommandException("Failed to read git metadata", e);
                    }
                    // Blank result line separates this repository's output from the next one.
                    progressBar.intermediateResult(" ");
                    progressBar.step();
                }
                if (stashed > 0) {
                    // stashed > 0 implies stashFile was assigned in the loop, so the non-null
                    // check cannot fail here.
                    progressBar.finish("Stashed " + stashed + " repositories in " + Objects.requireNonNull(stashFile).toUri());
                } else {
                    progressBar.finish("No changes to stash");
                }
            }
        }
    }
}

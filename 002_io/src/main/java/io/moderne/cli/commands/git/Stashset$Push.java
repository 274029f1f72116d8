/*
 * Stashes uncommitted changes across many repositories and records each stash commit in one shared
 * file under the global stash directory. Each repository is checked through JGit. A dirty
 * repository gets a stash commit from git stash create, then a line in the file, and then a hard
 * reset. The file holds a header comment naming the repository group, followed by repository=hash
 * entries, which the apply command reads back as properties.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.BuildDirectoryNames;
import io.moderne.cli.progress.ProgressBarFactory;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.repository.Repository;
import io.moderne.cli.CommandException;
import io.moderne.commons.ExecShell;
import io.moderne.commons.GlobalConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "push",
        header = "Performs the equivalent of @|bold git stash push|@ on multiple repositories.",
        description = "",
        descriptionHeading = " ")
@NoArgsConstructor
@AllArgsConstructor
public class Stashset$Push extends MultiRepositoryCommand {
    @CommandLine.Option(names = {"-u", "--include-untracked"}, description = "Include untracked files.")
    private boolean includeUntracked;

    @Override
    @SneakyThrows
    public void run() {
        List<Repository> repositories = listRepositories();

        printStep("Stashing changes");

        // The name is taken once per run, so every repository stashed in this run is written to
        // the same file.
        String stashName = BuildDirectoryNames.newName();

        int changesToStash = 0;
        Path stashFile = null;
        try (ProgressBar pb = ProgressBarFactory.create(spec)) {
            pb.setMax(repositories.size());

            for (Repository r : repositories) {
                r.dotModerne();

                printRepository(pb, r);

                // The Git handle is used only for the change check and is closed after each
                // repository.
                try (Git git = Git.open(r.getRootDir().toFile())) {
                    if (GitUtils.hasUncommittedChanges(git)) {
                        // "stash create" makes the stash commit without touching the stash log or
                        // the working tree. The changes are only discarded by the reset below.
                        // It takes only a message, so untracked files are first added to the index.
                        if (includeUntracked) {
                            new ExecShell("git", r.getRootDir())
                                    .params("add", "-A")
                                    .run();
                        }
                        // git stash create prints the new commit hash and leaves the working tree
                        // and stash list untouched; blank output means nothing was stashed, so the
                        // repository is neither recorded nor reset.
                        String stashRef = new ExecShell("git", r.getRootDir())
                                .params("stash", "create")
                                .run();
                        if (!StringUtils.isBlank(stashRef)) {
                            Path stashDir = GlobalConfiguration.getInstance().dotModerne().resolve("stash");
                            if (!Files.exists(stashDir)) {
                                if (!stashDir.toFile().mkdirs()) {
                                    throw new CommandException("Failed to create stash directory " + stashDir);
                                }
                            }

                            stashFile = stashDir.resolve(stashName + ".stash");

                            // Only the first repository with changes in this run creates the file
                            // and writes the group header, and later entries are appended after
                            // it.
                            if (!Files.exists(stashFile)) {
                                Files.write(stashFile,
                                        ("# " + repositoryGroup.getPath() + "\n")
                                            .getBytes(),
                                        StandardOpenOption.CREATE
                                );
                            }

                            // The key is the repository's string form, which is the key the apply
                            // command passes to getProperty.
                            Files.write(stashFile, (r + "=" + stashRef).getBytes(),
                                    StandardOpenOption.APPEND);

                            // Shows the first seven characters of the stash commit hash as a short
                            // id.
                            pb.intermediateResult("Stashed " + stashRef.substring(0, 7) + " for " + r.getRootDir());

                            // The reset runs only after the hash has been written to the file, so
                            // the discarded changes can still be found through the stash record.
                            new ExecShell("git", r.getRootDir()).param("reset").arg("--hard").run();
                            changesToStash++;
                        }
                    } else {
                        pb.intermediateResult("No changes to stash");
                    }
                } catch (GitAPIException | IOException e) {
                    // Any JGit or I/O failure ends the whole command, and repositories after the
                    // failing one are not processed.
                    throw new CommandException("Failed to read git metadata", e);
                }
                pb.intermediateResult(" ");
                pb.step();
            }

            // stashFile is always set when the count is positive, because both are assigned in the
            // same branch.
            if (changesToStash > 0) {
                pb.finish("Stashed " + changesToStash + " repositories in " + Objects.requireNonNull(stashFile).toUri());
            } else {
                pb.finish("No changes to stash");
            }
        }
    }
}

/*
 * Reports staged, unstaged and conflicting file counts for each selected repository from a JGit
 * status, then suggests follow-up mod git commands. Metadata-only repositories are skipped, clean
 * ones report no changes, and others get one line per non-empty category. The staged and unstaged
 * flags accumulate across all repositories and decide which hints print after the progress bar
 * finishes. A failure opening or reading any repository aborts the whole command with a
 * CommandException.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;
import org.fusesource.jansi.Ansi;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "status",
        header = "Performs the equivalent of @|bold git status|@ on multiple repositories.",
        description = "Rather than applying @|bold git status|@ one at a time, this operates on multiple repositories.")
public class Status extends MultiRepositoryCommand {
    @SneakyThrows
    @Override
    public void run() {
        List<Repository> repos = listRepositories();
        printStep("Retrieving git status");
        // Set when any repository has changes of that kind; they decide the next-step hints, not
        // the per-repository output.
        boolean unstaged = false;
        boolean staged = false;
        try (IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repos.size());
            for (Repository r : repos) {
                printRepository(progressBar, r);
                progressBar.indent();
                if(r.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    // The continue skips the try block and its finally, so the indent is undone
                    // and the bar advanced here.
                    progressBar.unindent().step();
                    continue;
                }
                try (Git git = Git.open(r.getRootDir().toFile())) {
                    org.eclipse.jgit.api.Status status;
                    if ((status = git.status().call()).isClean()) {
                        // This should be the same as "there are not changes at all"
                        progressBar.intermediateResult("No changes to commit");
                    } else {
                        // Staged means added, removed or changed entries in the index compared
                        // with HEAD.
                        if (!status.getAdded().isEmpty() || !status.getRemoved().isEmpty() || !status.getChanged().isEmpty()) {
                            StringBuilder sbStaged = new StringBuilder("Staged changes: ");
                            boolean stagedCommaFlag = false;
                            staged = true;
                            if (!status.getAdded().isEmpty()) {
                                sbStaged.append(status.getAdded().size()).append(" new");
                                stagedCommaFlag = true;
                            }
                            if (!status.getRemoved().isEmpty()) {
                                if (stagedCommaFlag) {
                                    sbStaged.append(", ");
                                }
                                sbStaged.append(status.getRemoved().size()).append(" removed");
                                stagedCommaFlag = true;
                            }
                            if (!status.getChanged().isEmpty()) {
                                if (stagedCommaFlag) {
                                    sbStaged.append(", ");
                                }
                                sbStaged.append(status.getChanged().size()).append(" modified");
                            }
                            sbStaged.append(" file");
                            // A plain "s" is added when no count is exactly 1, "(s)" when counts
                            // of 1 and above 1 are mixed, and nothing when all non-zero counts are
                            // 1. For example, 2 new and 1 modified gives "2 new, 1 modified
                            // file(s)"; 1 new alone gives "1 new file"; 3 new gives "3 new files".
                            if (status.getAdded().size() == 1 || status.getRemoved().size() == 1 || status.getChanged().size() == 1) {
                                if (status.getAdded().size() > 1 || status.getRemoved().size() > 1 || status.getChanged().size() > 1) {
                                    sbStaged.append("(s)");
                                }
                            } else {
                                sbStaged.append("s");
                            }
                            progressBar.intermediateResult(sbStaged.toString());
                        }
                        // Unstaged means files missing from or modified in the working tree
                        // relative to the index, plus untracked files.
                        if (!status.getMissing().isEmpty() || !status.getModified().isEmpty() || !status.getUntracked().isEmpty()) {
                            StringBuilder sbUnstaged = new StringBuilder("Unstaged changes: ");
                            unstaged = true;
                            boolean unstagedCommaFlag = false;
                            if (!status.getMissing().isEmpty()) {
                                sbUnstaged.append(status.getMissing().size()).append(" missing");
                                unstagedCommaFlag = true;
                            }
                            if (!status.getModified().isEmpty()) {
                                if (unstagedCommaFlag)
                                    sbUnstaged.append(", ");
                                sbUnstaged.append(status.getModified().size()).append(" modified");
                                unstagedCommaFlag = true;
                            }
                            if (!status.getUntracked().isEmpty()) {
                                if (unstagedCommaFlag)
                                    sbUnstaged.append(", ");
                                sbUnstaged.append(status.getUntracked().size()).append(" untracked");
                            }
                            sbUnstaged.append(" file");
                            // Same pluralization rule as the staged line: for example, 1 missing
                            // and 4 untracked gives "file(s)".
                            if (status.getMissing().size() == 1 || status.getModified().size() == 1 || status.getUntracked().size() == 1) {
                                if (status.getMissing().size() > 1 || status.getModified().size() > 1 || status.getUntracked().size() > 1) {
                                    sbUnstaged.append("(s)");
                                }
                            } else {
                                sbUnstaged.append("s");
                            }
                            progressBar.intermediateResult(sbUnstaged.toString());
                        }
                        // Conflicts are reported on their own line and do not set either flag, so
                        // they add no next-step hint.
                        if (!status.getConflicting().isEmpty()) {
                            progressBar.intermediateResult(Icons.STEP + " Conflicting changes: " + status.getConflicting().size() + " conflicted files");
                        }
                    }
                } catch (IOException e) {
                    throw new CommandException("Git metadata missing or corrupt", e);
                } catch (GitAPIException e) {
                    throw new CommandException("Failed to read git status", e);
                } finally {
                    // Runs on success and also before a CommandException propagates, keeping the
                    // indent and step count balanced.
                    progressBar.unindent().step();
                }
            }
            // The count includes metadata-only repositories, since every repository in the list
            // was visited.
            progressBar.finish("Listed status for " + repos.size() + " repositories");

            // Hints are built only for the kinds of change seen, so a fully clean run prints no
            // next steps.
            Collection<Ansi> messages = new ArrayList<>();
            if (unstaged) {
                messages.add(Ansi.ansi()
                    .a("Run ").bold().a(String.format("mod git add %s --last-recipe-run", path)).boldOff()
                    .a(" to add the changes to the index")
                );
            }

            if (staged) {
                messages.add(Ansi.ansi()
                    .a("Run ").bold().a(String.format("mod git commit %s -m <message> --last-recipe-run", path)).boldOff()
                    .a(" to commit indexed changes")
                );
            }

            printNextSteps(messages);
        }
    }
}

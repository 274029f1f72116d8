/*
 * Runs git push in each repository of the group that has a patch from the selected recipe run. The
 * recipe run is resolved before anything else, so a missing selection fails before any repository
 * is listed. Metadata-only clones and repositories without a fix.patch for that run are reported
 * and skipped. The optional remote and refspecs are passed on to git push.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Files;
import java.util.List;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "push", header = "Performs the equivalent of @|bold git push|@ on multiple repositories.", description = "Rather than pushing one repository at a time, this operates on multiple repositories.")
public class Push extends PostRecipeRunCommand {

    @CommandLine.Option(
            names = {"--u", "--set-upstream"},
            description = "For every branch that is up to date or successfully pushed, add upstream (tracking) reference."
    )
    private boolean setUpstream;

    /**
     * Optional positional remote name, passed to git push after the options.
     */
    @CommandLine.Parameters(index = "1", arity = "0..1")
    @Nullable String repository;

    /**
     * Refspecs are used only when a remote is also given, because git push reads its first
     * positional argument as the repository.
     */
    @CommandLine.Parameters(index = "2..*", arity = "0..*",
            description = "Specify what destination ref to update with what source object.")
    @Nullable List<String> refspec;

    @Override
    public void run() {
        String recipeRun = requireRecipeRun();

        List<Repository> repositories = listRepositories();

        printStep("Push");

        int successfulPushes = 0;

        @SuppressWarnings("ConstantConditions") @Nullable String progressBarMessage = null;
        try(IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repositories.size());

            for (Repository repository : repositories) {
                printRepository(progressBar, repository);
                progressBar.indent();

                if (repository.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    progressBar.unindent().step();
                    continue;
                }

                try {
                    // A repository is pushed only if the selected run wrote a fix.patch into that
                    // repository's run directory for this run ID.
                    if(Files.exists(repository.runDir().resolve(recipeRun).resolve("fix.patch"))) {
                        ExecShell cmd = new ExecShell("git", repository.getRootDir(), null)
                                .param("push")
                                .argIf(() -> "-u", setUpstream)
                                .argIf(() -> this.repository, this.repository != null);
                        if (this.repository != null && refspec != null) {
                            for (String ref : refspec) {
                                //noinspection resource
                                cmd.arg(ref);
                            }
                        }

                        progressBarMessage = cmd.readString();
                        progressBar.intermediateResult(progressBarMessage);
                        // Counted only after readString returns, so a push that throws
                        // ExecShell.Failed is not counted.
                        successfulPushes++;
                    } else {
                        progressBar.intermediateResult("Does not match the recipe run selector, skipping");
                    }
                } catch (ExecShell.Failed e) {
                    progressBarMessage = Icons.WARNING + " Push failed because: " + ModerneColors.Grey.highlight(e.getMessage());
                    progressBar.intermediateResult(progressBarMessage);
                } finally {
                    progressBar.unindent().step();
                }
            }

            progressBar.finish("\nSuccessfully pushed " + successfulPushes + " repositories");
        }
    }
}

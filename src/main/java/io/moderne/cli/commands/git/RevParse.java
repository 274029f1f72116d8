/*
 * Runs git rev-parse with the user's extra arguments in every selected repository that has a full
 * clone, and prints each repository's output as a progress-bar result. Metadata-only clones are
 * reported and skipped, and the bar advances by one step per repository either way.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.ExecShell;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.util.List;

import picocli.CommandLine;

@CommandLine.Command(name = "rev-parse", header = "Performs the equivalent of @|bold git rev-parse|@ on multiple repositories.", description = "Rather than applying one rev-parse at a time, this operates on multiple repositories.")
public class RevParse extends MultiRepositoryCommand {

    /**
     * Positional arguments from index 1 on, handed unchanged to git rev-parse; the field can be
     * null when none are given, which is why it is checked before the loop adds them.
     */
    @CommandLine.Parameters(index = "1..*")
    private List<String> args;

    @Override
    public void run() {
        List<Repository> repositories = listRepositories();
        printStep("rev-parse");

        try(IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repositories.size());

            for (Repository repository : repositories) {
                printRepository(progressBar, repository);
                progressBar.indent();
                if(repository.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    progressBar.unindent().step();
                    continue;
                }

                @SuppressWarnings("ConstantConditions") ExecShell cmd = new ExecShell("git", repository.getRootDir(), null)
                    .param("rev-parse");
                if (args != null) {
                    for (String arg : args) {
                        //noinspection resource
                        cmd.arg(arg);
                    }
                }

                // The bar is unindented and stepped only after the output has been printed.
                progressBar.intermediateResult(cmd.readString());
                progressBar.unindent().step();
            }
        }
    }
}

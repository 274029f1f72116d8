/*
 * Base class for commands that act on the results of an earlier recipe run. It adds a picocli
 * argument group that selects the run either by ID or as the latest run across the repository
 * group. findRecipeRun turns that selection into a run ID or null. requireRecipeRun turns null
 * into a CommandException, so subclasses can call it first and stop before touching any
 * repository.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.commands.MultiRepositoryCommand;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.NoopProgressBar;

import picocli.CommandLine;

public abstract class PostRecipeRunCommand extends MultiRepositoryCommand {

    /**
     * Stays null when neither option is given on the command line, which findRecipeRun treats as
     * no run selected.
     */
    @CommandLine.ArgGroup
    public @Nullable RecipeRunSelector recipeRunSelector;

    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecipeRunSelector {

        @CommandLine.Option(
                names = "--recipe-run",
                description = "A recipe run ID listed by @|bold mod run-history|@"
        )
        public String recipeRun;

        @CommandLine.Option(
                names = "--last-recipe-run",
                description = "Select the ID of the last recipe run. " +
                        "The last recipe run is determined from the whole repository group, not on an individual repository basis."
        )
        public boolean lastRecipeRun;

        /**
         * Rebuilds the option as command-line text, with --last-recipe-run taking precedence. For
         * example, recipeRun "abc" with the flag off gives "--recipe-run abc".
         */
        public final String toArgument() {
            if (lastRecipeRun) {
                return "--last-recipe-run";
            }

            return "--recipe-run " + recipeRun;
        }

    }

    public final String requireRecipeRun() {
        @Nullable String recipeRunId;
        if ((recipeRunId = findRecipeRun()) == null) {
            throw new CommandException("Unable to find the recipe run to use for this command. " +
                    "Please specify a recipe run with --recipe-run or --last-recipe-run.");
        }
        return recipeRunId;
    }

    public final @Nullable String findRecipeRun() {
        if (recipeRunSelector == null) {
            return null;
        }

        // Run IDs are compared as plain strings, so the greatest one in String.compareTo order
        // wins. For latest runs "a1", null and "b2", maxDate goes from "a1" to "b2", and the null
        // is skipped.
        if (recipeRunSelector.lastRecipeRun) {
            // Use the greatest latest-run ID found among all repositories of the group

            var repositories =  new RepositoryGroup(this.path, repositorySelector).findRepositories(new NoopProgressBar());

            String maxDate = null;

            for (var repository : repositories) {
                var runId = repository.latestRun();

                // A null first run ID leaves maxDate null, and this branch then takes the next
                // repository's value, so leading repositories without runs do not hide later ones.
                if (maxDate == null) {
                    maxDate = runId;
                } else if (runId != null && runId.compareTo(maxDate) > 0) {
                    maxDate = runId;
                }
            }
            // The message is printed only when a run was found and output is enabled.
            if(maxDate != null && isOutputEnabled()) {
                spec.commandLine().getOut().println("Found recipe run " + maxDate + "\n");
            }
            return maxDate; // null when no repository has a run
        } else {
            return recipeRunSelector.recipeRun;
        }

    }
}

/*
 * Holds the two picocli options that choose which recipe run's patch files get applied: a named
 * run or the latest one.
 */
package io.moderne.cli.commands.git;

import picocli.CommandLine;

class PostRecipeRunCommand$RecipeRunSelector {

    @CommandLine.Option(names = "--recipe-run", description = "The recipe run that generated patch files to apply.")
    String recipeRun;

    @CommandLine.Option(names = "--last-recipe-run", description = "Select whatever the last recipe run was that generated patch files to apply. The last recipe run is determined from the whole repository group, not on an individual repository basis.")
    boolean lastRecipeRun;

    /**
     * Picocli builds this object reflectively despite the private constructor, then sets both
     * fields from the parsed arguments.
     */
    private PostRecipeRunCommand$RecipeRunSelector() {
    }
}

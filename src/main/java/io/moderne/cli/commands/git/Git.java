/*
 * Groups the multi-repository git subcommands under one "git" command; the class declares no
 * members of its own, and picocli dispatches to the listed subcommand classes.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.git.clone.Clone;

import picocli.CommandLine;

@CommandLine.Command(name = "git", header = "Multi-repository git operations.",
        description = "", descriptionHeading = " ",
        subcommands = {
                Add.class,
                Apply.class,
                Checkout.class,
                Clone.class,
                Commit.class,
                Pull.class,
                Push.class,
                Reset.class,
                RevParse.class,
                Stashset.class,
                Sync.class,
                Status.class,
        })
public class Git extends StandardCommand {
}

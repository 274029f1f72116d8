/*
 * Runs a single StandardCommand outside of normal picocli dispatch. It builds a CommandLine around
 * a new root Mod whose execution and parameter exception handlers rethrow. It then gives the
 * command the root's spec and calls run() on it directly, returning the CommandLine to the caller.
 */
package io.moderne.cli.commands;

import picocli.CommandLine;

public final class CommandRunner {
    private CommandRunner() {
    }

    public static CommandLine run(StandardCommand command) {
        Mod mod = Mod.builder().build();

        // Both handlers rethrow instead of printing usage or returning an exit code, so any caller
        // that executes through the returned CommandLine sees the original exception.
        CommandLine commandLine = new CommandLine(mod)
                .setExecutionExceptionHandler((e, l, r) -> {
                    throw e;
                })
                .setParameterExceptionHandler((e, args) -> {
                    throw e;
                });

        // The spec must be set before run(), since the command reads it while running; here it is
        // the root Mod's spec, not the command's own.
        command.spec = commandLine.getCommandSpec();
        // Called directly rather than through execute, so exceptions from run() reach the caller
        // without passing through the handlers above.
        command.run();

        return commandLine;
    }
}

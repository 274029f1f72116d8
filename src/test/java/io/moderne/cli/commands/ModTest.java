/*
 * Tests the top-level command: its help, version and shell completion output, whether every
 * subcommand in the tree opens its help, and the refusal of a mistyped command. Before each test,
 * user.home points at a fresh temporary directory and the configuration root is cleared, so no
 * state carries over between tests. Output is captured through ListRepositoriesTest.run, or
 * through one shared writer when the whole tree is walked.
 */
package io.moderne.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class ModTest {

    @TempDir
    Path home;

    @BeforeEach
    void userHome() {
        System.setProperty("user.home", home.toString());
        // Cleared after user.home changes, so this test works with its own home and not a
        // configuration root left by an earlier test.
        ConfigurationDirectory.setRootDir(null);
    }

    @Test
    void helpVersionAndCompletion() {
        String help = ListRepositoriesTest.run(new Mod(), 0, "--help");
        assertTrue(help.contains("Automated code remediation.") && help.contains("monitor")
                   && help.contains("generate-completion"), help);

        assertEquals(Versions.getCliVersion(), ListRepositoriesTest.run(new Mod(), 0, "--version").strip());
        // The version must be a real value and not the literal the version lookup yields when none
        // is set.
        assertTrue(!Versions.getCliVersion().equals("UNDEFINED"));

        String completion = ListRepositoriesTest.run(new Mod(), 0, "generate-completion");
        assertTrue(completion.contains("complete -F _complete_mod") && completion.contains("monitor"), completion);
    }

    @Test
    void everyCommandInTheTreeOpensItsHelp() {
        StringWriter out = new StringWriter();
        // One CommandLine and one writer serve the whole walk; each command is reached by
        // executing its full path from the root.
        CommandLine mod = new CommandLine(new Mod()).setOut(new PrintWriter(out)).setErr(new PrintWriter(out));
        assertHelpOpens(mod, mod, new ArrayList<>(), out);
    }

    /**
     * A command with a help option shows its help with it; a plain group without one shows its
     * usage when called without its subcommand.
     */
    private static void assertHelpOpens(CommandLine mod, CommandLine command, List<String> path, StringWriter out) {
        for (Map.Entry<String, CommandLine> sub : command.getSubcommands().entrySet()) {
            // The subcommand map also holds an entry for each alias. Keeping only entries whose
            // key equals the command's own name visits each command once.
            if (!sub.getKey().equals(sub.getValue().getCommandName())) {
                continue; // an alias
            }
            List<String> args = new ArrayList<>(path);
            args.add(sub.getKey());
            boolean hasHelp = sub.getValue().getCommandSpec().findOption("--help") != null;
            // Emptying the shared buffer before each call means the assertion sees only this
            // command's output.
            out.getBuffer().setLength(0);
            // With path [config, recipes] and subcommand search, which has --help, this executes
            // config recipes search --help. A group without --help gets just its path and prints
            // its usage.
            int exit = mod.execute(Stream.concat(args.stream(), hasHelp ? Stream.of("--help") : Stream.empty()).toArray(String[]::new));
            String name = "mod " + String.join(" ", args);
            // The output must name the full command, as in mod config recipes search. A zero exit
            // is required only when --help was passed, since a group called without a subcommand
            // may end nonzero.
            assertTrue(out.toString().contains(name) && (!hasHelp || exit == 0), name + " (" + exit + "):\n" + out);
            // Recursing with the extended path reaches every depth of the tree.
            assertHelpOpens(mod, sub.getValue(), args, out);
        }
    }

    @Test
    void mistypedCommandIsRefused() {
        // picocli rejects the unknown word with exit code 2 and suggests the closest command name.
        String out = ListRepositoriesTest.run(new Mod(), 2, "biuld");
        assertTrue(out.contains("Unmatched argument at index 0: 'biuld'") && out.contains("Did you mean: mod build?"), out);
    }
}

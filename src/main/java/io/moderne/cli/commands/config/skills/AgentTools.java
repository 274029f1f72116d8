/*
 * Provides the picocli command tree that installs and removes agent skills and an MCP server
 * registration for several coding agents. Each command's run method prints a step header, then
 * drives SkillInstaller objects. The all-agent and skills-only commands loop over the shared
 * installers list and act only on entries whose isDetected returns true. Each per-agent command
 * instead holds its own installer and stops early when that installer is not detected. Install
 * paths first add a .moderne/mcp/ line to the global git excludes file on a best-effort basis. An
 * IOException from an installer becomes a CommandException that hides the stack trace.
 */
package io.moderne.cli.commands.config.skills;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.Icons;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * Root command that groups the all-agent install and uninstall commands, the skills-only commands
 * and one command per agent. The package-private static helpers below are shared by those nested
 * classes.
 */
@CommandLine.Command(
        name = "agent-tools",
        header = "Manage Moderne agent tools for coding agents.",
        description = "Install and update Moderne agent tools (skills and MCP servers) " +
                "for Claude Code, Windsurf, Cursor, GitHub Copilot, GitHub Copilot CLI, Sourcegraph Amp, and OpenAI Codex.",
        subcommands = {
                AgentTools.Install.class,
                AgentTools.Uninstall.class,
                AgentTools.Skills.class,
                AgentTools.Claude.class,
                AgentTools.Windsurf.class,
                AgentTools.Cursor.class,
                AgentTools.Copilot.class,
                AgentTools.Amp.class,
                AgentTools.Codex.class
        }
)
public class AgentTools extends StandardCommand {

    // Skill names passed, in this order, to every installer call in this class. List.of makes the
    // list immutable and rejects null entries. The slash commands listed by printNextSteps and the
    // Skills description text name the same four entries, so adding or renaming a skill means
    // updating those strings too.
    public static final List<String> skillNames = List.of(
            "run-recipe",
            "create-recipe",
            "create-organization",
            "analyze-impact"

    );

    // The all-agent and skills-only commands walk these installers in this order, so it is also
    // the order of their output lines. Each entry is a separate instance from the one held by the
    // matching per-agent command class.
    static final List<SkillInstaller> installers = List.of(
            new ClaudeCodeInstaller(),
            new WindsurfInstaller(),
            new AmpInstaller(),
            new CodexInstaller(),
            new CursorInstaller(),
            new GithubCopilotInstaller()
    );

    // ─── Shared helpers ──────────────────────────────────────────────────

    /**
     * Install skills to all detected agents. Returns the number of agents detected.
     */
    static int installSkills(List<String> skillNames, PrintWriter out) throws IOException {
        // Counts detected agents, not installed skills. A detected agent that reports 0 skills
        // still increments the total but prints nothing. For example, two detected agents
        // returning 4 and 0 print one line ending in "— 4 skills" and return 2.
        int detected = 0;
        for (SkillInstaller agent : installers) {
            if (agent.isDetected()) {
                // An IOException here propagates at once. Agents later in the list are left
                // untouched, while earlier ones keep their changes and their already printed
                // lines.
                int count = agent.installSkills(skillNames);
                if (count > 0) {
                    // Pluralizes from the count: 1 gives "1 skill", 3 gives "3 skills".
                    out.println("  " + Icons.SUCCESS + " " + agent.displayName() +
                            " — " + count + " skill" + (count != 1 ? "s" : ""));
                }
                detected++;
            }
        }
        return detected;
    }

    /**
     * Remove skills from all detected agents. Returns the number of agents detected.
     */
    static int removeSkills(List<String> skillNames, PrintWriter out) throws IOException {
        // Mirrors installSkills but calls removeSkills and appends "removed". The return value is
        // again the number of detected agents, so 0 means nothing was detected rather than nothing
        // was removed.
        int detected = 0;
        for (SkillInstaller agent : installers) {
            if (agent.isDetected()) {
                int count = agent.removeSkills(skillNames);
                if (count > 0) {
                    out.println("  " + Icons.SUCCESS + " " + agent.displayName() +
                            " — " + count + " skill" + (count != 1 ? "s" : "") + " removed");
                }
                detected++;
            }
        }
        return detected;
    }

    /**
     * Install both skills and MCP for a single agent.
     */
    static void installAgent(SkillInstaller installer, PrintWriter out) throws IOException {
        // Does not check isDetected, so callers must check it first. Skills go in before the MCP
        // server, so if installSkills throws, the MCP server is not touched and no line is
        // printed.
        int count = installer.installSkills(skillNames);
        installer.installMcpServer();
        List<String> names = new ArrayList<>();
        if (count > 0)
            names.add(count + " skill" + (count != 1 ? "s" : ""));
        // The mcp-server label is added whenever installMcpServer returned without throwing. A
        // skill count of 0 gives a line ending in "— mcp-server"; a count of 4 gives "— 4 skills,
        // mcp-server".
        names.add("mcp-server");
        out.println("  " + Icons.SUCCESS + " " + installer.displayName() +
                " — " + String.join(", ", names));
    }

    /**
     * Uninstall both skills and MCP for a single agent.
     */
    static void uninstallAgent(SkillInstaller installer, PrintWriter out) throws IOException {
        // Removes skills first, then the MCP server registration, and an IOException from
        // removeSkills skips the MCP step. The summary line has the same shape as installAgent's
        // with "removed" appended, for example "— 2 skills, mcp-server removed".
        int count = installer.removeSkills(skillNames);
        installer.uninstallMcpServer();
        List<String> names = new ArrayList<>();
        if (count > 0)
            names.add(count + " skill" + (count != 1 ? "s" : ""));
        names.add("mcp-server");
        out.println("  " + Icons.SUCCESS + " " + installer.displayName() +
                " — " + String.join(", ", names) + " removed");
    }

    // Printed when no entry in installers is detected. The directories in the hint are only text;
    // whether an agent is detected is decided inside each installer's isDetected.
    static void printNoAgentsDetected(PrintWriter out) {
        out.println("  No coding agents detected. Agent tools were not installed.");
        out.println("  Supported agents: Claude Code (~/.claude/), Windsurf (~/.codeium/), " +
                "Sourcegraph Amp (~/.config/agents/), OpenAI Codex (~/.agents/), Cursor (.cursor/), GitHub Copilot (.github/ or ~/.copilot/)");
    }

    // Used only by the per-agent install commands; their uninstall commands print their own
    // not-detected message instead.
    static void printNotDetected(SkillInstaller installer, PrintWriter out) {
        out.println("  " + installer.displayName() + " was not detected. Nothing to install.");
    }

    // Takes the command so the hints go through that command's own printNextSteps. Ansi.render
    // turns the @|bold ...|@ markup into bold escape sequences.
    static void printNextSteps(StandardCommand cmd) {
        cmd.printNextSteps(List.of(
                Ansi.ansi().render("Use @|bold /run-recipe|@ to test recipes on organizations"),
                Ansi.ansi().render("Use @|bold /create-recipe|@ to create new DorleRio recipes"),
                Ansi.ansi().render("Use @|bold /create-organization|@ to build a repos.csv from repositories"),
                Ansi.ansi().render("Use @|bold /analyze-impact|@ to analyze data tables and create reports")
        ));
    }

    // ─── Default install/uninstall (all agents) ─────────────────────────

    @CommandLine.Command(
            name = "install",
            header = "Creates or updates Moderne agent tools for coding agents.",
            description = "Installs agent tools to all detected coding agents " +
                    "(Claude Code, Windsurf, Cursor, GitHub Copilot, GitHub Copilot CLI, Sourcegraph Amp, OpenAI Codex)."
    )
    public static class Install extends StandardCommand {

        /**
         * Installs skills and the MCP server on every detected agent. It inlines installAgent's
         * steps but collects the summary lines instead of printing each one right away.
         */
        @Override
        public void run() {
            printStep("Installing Moderne agent tools");
            PrintWriter out = spec.commandLine().getOut();
            // Runs before detection, so the excludes entry is added even when no agent is found.
            addToGitExcludes();

            int detected = 0;
            try {
                List<String> lines = new ArrayList<>();
                for (SkillInstaller agent : installers) {
                    if (agent.isDetected()) {
                        // Incremented before the install calls, so an agent counts once it is
                        // detected, whatever its skill count.
                        detected++;
                        int count = agent.installSkills(skillNames);
                        agent.installMcpServer();
                        List<String> names = new ArrayList<>();
                        if (count > 0)
                            names.add(count + " skill" + (count != 1 ? "s" : ""));
                        names.add("mcp-server");
                        lines.add("  " + Icons.SUCCESS + " " + agent.displayName() +
                                " — " + String.join(", ", names));
                    }
                }
                // Lines are printed only after every detected agent has finished. If any install
                // throws, none of the collected lines appear, even though earlier agents were
                // already changed.
                lines.forEach(out::println);
            } catch (IOException e) {
                // Only the exception message goes into the CommandException; showStack(false)
                // keeps the stack trace out of the output.
                throw CommandException.builder(
                                "Failed to install agent tools: " + e.getMessage())
                        .showStack(false)
                        .build();
            }

            // The no-agents notice is followed by the next-steps hints, which are printed in every
            // non-failing run.
            if (detected == 0) {
                printNoAgentsDetected(out);
            }
            AgentTools.printNextSteps(this);
        }

        /**
         * Add .moderne/mcp/ to the global gitignore file so moderne files
         * are ignored in all repos on this machine without modifying any tracked files.
         */
        static void addToGitExcludes() {
            // Reads the whole file into a LinkedHashSet, which keeps line order but merges
            // repeated lines, such as duplicate blank lines, when the file is rewritten. The file
            // is written only when .moderne/mcp/ was not already an exact line, so repeated runs
            // leave it unchanged. Any exception is swallowed, so a failure here never stops an
            // install.
            try {
                Path excludes = globalExcludesFile();
                // Creates missing parent directories so that the fallback path under .config/git
                // can be written on a machine where it does not exist yet.
                Files.createDirectories(excludes.getParent());
                Set<String> lines = new LinkedHashSet<>();
                if (Files.exists(excludes)) {
                    lines.addAll(Files.readAllLines(excludes));
                }
                if (lines.add(".moderne/mcp/")) {
                    // CREATE with TRUNCATE_EXISTING replaces the contents with the full set.
                    // Files.write adds a line separator after each entry, and both reading and
                    // writing use UTF-8.
                    Files.write(excludes, lines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                }
            } catch (Exception ignored) {
                // Best-effort — don't fail if we can't write the excludes file
            }
        }

        private static Path globalExcludesFile() {
            // Asks git for the global core.excludesFile setting. It falls back to
            // .config/git/ignore under the home directory when git cannot start, exits non-zero,
            // prints nothing or throws. That fallback is git's default location when
            // XDG_CONFIG_HOME is unset.
            try {
                Process p = new ProcessBuilder("git", "config", "--global", "--get", "core.excludesFile")
                        .redirectErrorStream(true).start();
                // The output is read to end of stream before waitFor, so the child process cannot
                // block on a full pipe. The bytes are decoded with the platform default charset.
                String output = new String(p.getInputStream().readAllBytes()).trim();
                if (p.waitFor() == 0 && !output.isEmpty()) {
                    // git config --get returns the value as written, so a leading tilde is
                    // expanded by hand: "~/.gitignore" becomes the user.home value followed by
                    // "/.gitignore".
                    if (output.startsWith("~")) {
                        output = System.getProperty("user.home") + output.substring(1);
                    }
                    return Path.of(output);
                }
            } catch (Exception ignored) {
            }
            return Path.of(System.getProperty("user.home"), ".config", "git", "ignore");
        }
    }

    @CommandLine.Command(
            name = "uninstall",
            header = "Removes Moderne agent tools from coding agents.",
            description = "Uninstalls agent tools from all detected coding agents " +
                    "(Claude Code, Windsurf, Cursor, GitHub Copilot, GitHub Copilot CLI, Sourcegraph Amp, OpenAI Codex)."
    )
    public static class Uninstall extends StandardCommand {

        /**
         * Removes skills and the MCP server from each detected agent, collecting lines the same
         * way Install.run does. It leaves the git excludes entry in place and prints no next
         * steps.
         */
        @Override
        public void run() {
            printStep("Uninstalling Moderne agent tools");
            PrintWriter out = spec.commandLine().getOut();

            int detected = 0;
            try {
                List<String> lines = new ArrayList<>();
                for (SkillInstaller agent : installers) {
                    if (agent.isDetected()) {
                        detected++;
                        int count = agent.removeSkills(skillNames);
                        agent.uninstallMcpServer();
                        List<String> names = new ArrayList<>();
                        if (count > 0)
                            names.add(count + " skill" + (count != 1 ? "s" : ""));
                        names.add("mcp-server");
                        lines.add("  " + Icons.SUCCESS + " " + agent.displayName() +
                                " — " + String.join(", ", names) + " removed");
                    }
                }
                // As in Install.run, a failure on any agent suppresses every summary line,
                // including those for agents already changed.
                lines.forEach(out::println);
            } catch (IOException e) {
                throw CommandException.builder(
                                "Failed to uninstall agent tools: " + e.getMessage())
                        .showStack(false)
                        .build();
            }

            if (detected == 0) {
                out.println("  No coding agents detected. Nothing to uninstall.");
            }
        }
    }

    // ─── Skills subcommand (install/uninstall skills only, no MCP) ──────

    @CommandLine.Command(
            name = "skills",
            header = "Manage Moderne skills for coding agents.",
            description = "Install or remove Moderne skills (run-recipe, create-recipe, create-organization, analyze-impact) " +
                    "for all detected coding agents.",
            subcommands = {
                    Skills.Install.class,
                    Skills.Uninstall.class
            }
    )
    public static class Skills extends StandardCommand {

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne skills to all detected coding agents."
        )
        public static class Install extends StandardCommand {

            /**
             * Installs skills only; no MCP server is registered here. The shared installSkills
             * helper prints one line per detected agent as it goes, so lines for earlier agents
             * appear even if a later one fails.
             */
            @Override
            public void run() {
                printStep("Installing Moderne skills");
                PrintWriter out = spec.commandLine().getOut();
                // Adds the excludes entry here too, even though this command registers no MCP
                // server.
                AgentTools.Install.addToGitExcludes();

                try {
                    // The value is the number of detected agents returned by installSkills, not a
                    // skill count, so 0 means no agent was found.
                    int count = installSkills(skillNames, out);
                    if (count == 0) {
                        printNoAgentsDetected(out);
                    }
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install skills: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne skills from all detected coding agents."
        )
        public static class Uninstall extends StandardCommand {

            /**
             * Removes skills only and leaves MCP registrations in place. The 0 check again tests
             * the number of detected agents.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne skills");
                PrintWriter out = spec.commandLine().getOut();

                try {
                    int count = removeSkills(skillNames, out);
                    if (count == 0) {
                        out.println("  No coding agents detected. Nothing to uninstall.");
                    }
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall skills: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    // ─── Per-agent subcommands ──────────────────────────────────────────

    @CommandLine.Command(
            name = "claude",
            header = "Manage Moderne agent tools for Claude Code.",
            subcommands = {
                    Claude.Install.class,
                    Claude.Uninstall.class
            }
    )
    public static class Claude extends StandardCommand {

        // Shared by the nested Install and Uninstall commands because they are static nested
        // classes of this one. It is a separate instance from the ClaudeCodeInstaller in the
        // installers list.
        private static final ClaudeCodeInstaller installer = new ClaudeCodeInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Claude Code."
        )
        public static class Install extends StandardCommand {
            /**
             * Adds the excludes entry before the detection check. If the agent is absent, it
             * prints a notice and returns without next steps; otherwise it delegates to
             * installAgent and prints next steps only on success.
             */
            @Override
            public void run() {
                printStep("Installing Moderne agent tools for Claude Code");
                PrintWriter out = spec.commandLine().getOut();
                AgentTools.Install.addToGitExcludes();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Claude Code."
        )
        public static class Uninstall extends StandardCommand {
            /**
             * Checks detection first and prints its own absence message rather than calling
             * printNotDetected, then delegates to uninstallAgent. No next steps are printed.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne agent tools from Claude Code");
                PrintWriter out = spec.commandLine().getOut();

                if (!installer.isDetected()) {
                    out.println("  Claude Code not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "windsurf",
            header = "Manage Moderne agent tools for Windsurf.",
            subcommands = {
                    Windsurf.Install.class,
                    Windsurf.Uninstall.class
            }
    )
    public static class Windsurf extends StandardCommand {

        // Single instance used by both subcommands of this command.
        private static final WindsurfInstaller installer = new WindsurfInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Windsurf."
        )
        public static class Install extends StandardCommand {
            /**
             * Follows the same order as the other per-agent installs: excludes entry, detection
             * check, installAgent, then next steps.
             */
            @Override
            public void run() {
                printStep("Installing Moderne agent tools for Windsurf");
                PrintWriter out = spec.commandLine().getOut();
                AgentTools.Install.addToGitExcludes();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Windsurf."
        )
        public static class Uninstall extends StandardCommand {
            /**
             * Returns before making any change when the agent is not detected, and otherwise
             * removes skills before the MCP server through uninstallAgent.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne agent tools from Windsurf");
                PrintWriter out = spec.commandLine().getOut();

                if (!installer.isDetected()) {
                    out.println("  Windsurf not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "cursor",
            header = "Manage Moderne agent tools for Cursor.",
            subcommands = {
                    Cursor.Install.class,
                    Cursor.Uninstall.class
            }
    )
    public static class Cursor extends StandardCommand {

        // Single instance used by both subcommands of this command.
        private static final CursorInstaller installer = new CursorInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Cursor."
        )
        public static class Install extends StandardCommand {
            /**
             * Same flow as the other per-agent installs. The excludes entry is written even when
             * the detection check then ends the command early.
             */
            @Override
            public void run() {
                printStep("Installing Moderne agent tools for Cursor");
                PrintWriter out = spec.commandLine().getOut();
                AgentTools.Install.addToGitExcludes();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Cursor."
        )
        public static class Uninstall extends StandardCommand {
            /**
             * Makes no change and prints no next steps when the agent is not detected.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne agent tools from Cursor");
                PrintWriter out = spec.commandLine().getOut();

                if (!installer.isDetected()) {
                    out.println("  Cursor not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "copilot",
            header = "Manage Moderne agent tools for GitHub Copilot.",
            description = "Installs skills via .github/instructions/ and registers the MCP server " +
                    "in both .vscode/mcp.json and ~/.copilot/mcp-config.json.",
            subcommands = {
                    Copilot.Install.class,
                    Copilot.Uninstall.class
            }
    )
    public static class Copilot extends StandardCommand {

        // Single instance used by both subcommands of this command, separate from the
        // GithubCopilotInstaller in the installers list.
        private static final GithubCopilotInstaller installer = new GithubCopilotInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for GitHub Copilot."
        )
        public static class Install extends StandardCommand {
            /**
             * Delegates all file work to installAgent after the detection check; the exception
             * message is the only detail passed on when it fails.
             */
            @Override
            public void run() {
                printStep("Installing Moderne agent tools for GitHub Copilot");
                PrintWriter out = spec.commandLine().getOut();
                AgentTools.Install.addToGitExcludes();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from GitHub Copilot."
        )
        public static class Uninstall extends StandardCommand {
            /**
             * Prints a fixed absence message and returns when the agent is not detected; otherwise
             * it uses the shared uninstall path.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne agent tools from GitHub Copilot");
                PrintWriter out = spec.commandLine().getOut();

                if (!installer.isDetected()) {
                    out.println("  GitHub Copilot not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "amp",
            header = "Manage Moderne agent tools for Sourcegraph Amp.",
            subcommands = {
                    Amp.Install.class,
                    Amp.Uninstall.class
            }
    )
    public static class Amp extends StandardCommand {

        // Single instance used by both subcommands of this command.
        private static final AmpInstaller installer = new AmpInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Sourcegraph Amp."
        )
        public static class Install extends StandardCommand {
            /**
             * Same flow as the other per-agent installs: excludes entry, detection check,
             * installAgent, then next steps on success only.
             */
            @Override
            public void run() {
                printStep("Installing Moderne agent tools for Sourcegraph Amp");
                PrintWriter out = spec.commandLine().getOut();
                AgentTools.Install.addToGitExcludes();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Sourcegraph Amp."
        )
        public static class Uninstall extends StandardCommand {
            /**
             * Uses the shared uninstall path after the detection check; an IOException becomes a
             * CommandException without a stack trace.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne agent tools from Sourcegraph Amp");
                PrintWriter out = spec.commandLine().getOut();

                if (!installer.isDetected()) {
                    out.println("  Sourcegraph Amp not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "codex",
            header = "Manage Moderne agent tools for OpenAI Codex.",
            subcommands = {
                    Codex.Install.class,
                    Codex.Uninstall.class
            }
    )
    public static class Codex extends StandardCommand {

        // Single instance used by both subcommands of this command.
        private static final CodexInstaller installer = new CodexInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for OpenAI Codex."
        )
        public static class Install extends StandardCommand {
            /**
             * Same flow as the other per-agent installs; an early return for an undetected agent
             * skips the next-steps hints.
             */
            @Override
            public void run() {
                printStep("Installing Moderne agent tools for OpenAI Codex");
                PrintWriter out = spec.commandLine().getOut();
                AgentTools.Install.addToGitExcludes();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
                AgentTools.printNextSteps(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from OpenAI Codex."
        )
        public static class Uninstall extends StandardCommand {
            /**
             * Returns without changes when the agent is not detected, and otherwise removes skills
             * first and the MCP server second.
             */
            @Override
            public void run() {
                printStep("Uninstalling Moderne agent tools from OpenAI Codex");
                PrintWriter out = spec.commandLine().getOut();

                if (!installer.isDetected()) {
                    out.println("  OpenAI Codex not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder(
                                    "Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }
}

/*
 * Installs into OpenAI Codex, whose MCP configuration is TOML rather than JSON, so both MCP
 * methods edit the text directly. The moderne table block is cut out with a regular expression,
 * and install then appends a fresh copy at the end of config.toml.
 */
package io.moderne.cli.commands.config.skills;

import io.moderne.cli.CommandName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * OpenAI Codex: skills in ~/.agents/skills, the MCP server as the table [mcp_servers.moderne] of
 * ~/.codex/config.toml.
 */
class CodexInstaller extends SkillInstaller {
    private static final String TABLE = "[mcp_servers." + MCP_SERVER_NAME + "]";

    /**
     * The table header and its key lines, up to the next table or the end of the file.
     */
    private static final Pattern TABLE_BLOCK = Pattern.compile("(?m)^" + Pattern.quote(TABLE) + "\\s*\\n(?:(?!\\[).*(?:\\n|$))*");

    @Override
    String displayName() {
        return "OpenAI Codex";
    }

    @Override
    Path agentDir() {
        return home().resolve(".agents");
    }

    @Override
    Path skillsDir() {
        return agentDir().resolve("skills");
    }

    @Override
    List<Path> mcpConfigFiles() {
        return List.of(home().resolve(".codex").resolve("config.toml"));
    }

    @Override
    void installMcpServer() throws IOException {
        Path configFile = mcpConfigFiles().get(0);
        // Removing any existing block first stops repeated installs from stacking duplicate
        // tables. A missing file starts out empty.
        String config = Files.exists(configFile) ? TABLE_BLOCK.matcher(Files.readString(configFile)).replaceAll("") : "";
        // Puts the appended header on its own line; a file ending in "x = 1" with no newline gets
        // one before the table.
        if (!config.isEmpty() && !config.endsWith("\n")) {
            config += "\n";
        }
        config += TABLE + "\ncommand = \"" + CommandName.get() + "\"\nargs = [\"mcp\"]\n";
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, config);
    }

    @Override
    void uninstallMcpServer() throws IOException {
        Path configFile = mcpConfigFiles().get(0);
        if (Files.exists(configFile)) {
            String config = Files.readString(configFile);
            String removed = TABLE_BLOCK.matcher(config).replaceAll("");
            // The file is written only when a block was removed, so a file without the table stays
            // untouched.
            if (!removed.equals(config)) {
                Files.writeString(configFile, removed);
            }
        }
    }
}

package io.moderne.cli.commands.config.skills;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Cursor, configured per project: skills in .cursor/skills and the MCP server in .cursor/mcp.json
 * of the current directory.
 */
class CursorInstaller extends SkillInstaller {
    @Override
    String displayName() {
        return "Cursor";
    }

    @Override
    Path agentDir() {
        return Paths.get("").toAbsolutePath().resolve(".cursor");
    }

    @Override
    Path skillsDir() {
        return agentDir().resolve("skills");
    }

    @Override
    List<Path> mcpConfigFiles() {
        return List.of(agentDir().resolve("mcp.json"));
    }
}

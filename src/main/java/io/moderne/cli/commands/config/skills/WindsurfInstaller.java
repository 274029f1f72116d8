/*
 * Configures Windsurf through the shared installer. Detection checks ~/.codeium, while skills and
 * mcp_config.json both live one level deeper, in ~/.codeium/windsurf.
 */
package io.moderne.cli.commands.config.skills;

import java.nio.file.Path;
import java.util.List;

/**
 * Windsurf: skills in ~/.codeium/windsurf/skills, the MCP server in
 * ~/.codeium/windsurf/mcp_config.json.
 */
class WindsurfInstaller extends SkillInstaller {
    @Override
    String displayName() {
        return "Windsurf";
    }

    /**
     * Because detection uses this directory, any ~/.codeium counts as installed, even without its
     * windsurf subfolder.
     */
    @Override
    Path agentDir() {
        return home().resolve(".codeium");
    }

    @Override
    Path skillsDir() {
        return agentDir().resolve("windsurf").resolve("skills");
    }

    @Override
    List<Path> mcpConfigFiles() {
        return List.of(agentDir().resolve("windsurf").resolve("mcp_config.json"));
    }
}

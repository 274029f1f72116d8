/*
 * Configures Claude Code through the shared installer. It is detected by ~/.claude, its skills go
 * to ~/.claude/skills/<name>/SKILL.md, and its server sits under the default "mcpServers" key.
 */
package io.moderne.cli.commands.config.skills;

import java.nio.file.Path;
import java.util.List;

/**
 * Claude Code: skills in ~/.claude/skills, the MCP server in ~/.claude.json.
 */
class ClaudeCodeInstaller extends SkillInstaller {
    @Override
    String displayName() {
        return "Claude Code";
    }

    @Override
    Path agentDir() {
        return home().resolve(".claude");
    }

    @Override
    Path skillsDir() {
        return agentDir().resolve("skills");
    }

    /**
     * The MCP file lives in the home directory itself, beside ~/.claude rather than inside it.
     */
    @Override
    List<Path> mcpConfigFiles() {
        return List.of(home().resolve(".claude.json"));
    }
}

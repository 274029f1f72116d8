/*
 * Points the shared installer at Amp's locations. Skills go under ~/.config/agents/skills, and the
 * MCP server entry is written into ~/.config/amp/settings.json.
 */
package io.moderne.cli.commands.config.skills;

import java.nio.file.Path;
import java.util.List;

/**
 * Sourcegraph Amp: skills in ~/.config/agents/skills, the MCP server under "amp.mcpServers" in
 * ~/.config/amp/settings.json.
 */
class AmpInstaller extends SkillInstaller {
    @Override
    String displayName() {
        return "Sourcegraph Amp";
    }

    @Override
    Path agentDir() {
        return home().resolve(".config").resolve("agents");
    }

    @Override
    Path skillsDir() {
        return agentDir().resolve("skills");
    }

    @Override
    List<Path> mcpConfigFiles() {
        return List.of(home().resolve(".config").resolve("amp").resolve("settings.json"));
    }

    /**
     * Jackson's withObjectProperty reads this as one top-level key whose name contains the dot,
     * and every config file uses that same key.
     */
    @Override
    String mcpServersKey(Path mcpConfigFile) {
        return "amp.mcpServers";
    }
}

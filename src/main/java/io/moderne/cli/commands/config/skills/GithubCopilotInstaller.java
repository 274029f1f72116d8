package io.moderne.cli.commands.config.skills;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * GitHub Copilot: detected by .github/ in the current directory or ~/.copilot/. Skills are
 * instruction files in .github/instructions/, and the MCP server is registered in both
 * .vscode/mcp.json (under "servers") and ~/.copilot/mcp-config.json.
 */
class GithubCopilotInstaller extends SkillInstaller {
    private static Path project() {
        return Paths.get("").toAbsolutePath();
    }

    @Override
    String displayName() {
        return "GitHub Copilot";
    }

    @Override
    Path agentDir() {
        return project().resolve(".github");
    }

    @Override
    boolean isDetected() {
        return Files.isDirectory(agentDir()) || Files.isDirectory(home().resolve(".copilot"));
    }

    @Override
    Path skillsDir() {
        return agentDir().resolve("instructions");
    }

    @Override
    Path skillFile(String skill) {
        return skillsDir().resolve(skill + ".instructions.md");
    }

    @Override
    List<Path> mcpConfigFiles() {
        return List.of(project().resolve(".vscode").resolve("mcp.json"),
                home().resolve(".copilot").resolve("mcp-config.json"));
    }

    @Override
    String mcpServersKey(Path mcpConfigFile) {
        return mcpConfigFile.endsWith("mcp.json") ? "servers" : "mcpServers";
    }
}

package io.moderne.cli.commands.config.skills;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.moderne.cli.CommandName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Puts the Moderne skills and the Moderne MCP server into one coding agent's configuration. An
 * agent counts as detected when its configuration directory exists. Each skill is a folder holding
 * a SKILL.md under the agent's skills directory, and the MCP server is the entry "moderne" of the
 * agent's JSON MCP configuration, started as {@code mod mcp}. Other entries of that file are kept.
 */
abstract class SkillInstaller {
    static final String MCP_SERVER_NAME = "moderne";

    /**
     * What each skill is for, as AgentTools' next steps describe it.
     */
    static final Map<String, String> SKILL_DESCRIPTIONS = Map.of(
            "run-recipe", "Test recipes on organizations",
            "create-recipe", "Create new DorleRio recipes",
            "create-organization", "Build a repos.csv from repositories",
            "analyze-impact", "Analyze data tables and create reports"
    );

    private static final ObjectMapper MAPPER = new ObjectMapper();

    abstract String displayName();

    /**
     * The directory whose presence shows the agent is installed.
     */
    abstract Path agentDir();

    abstract Path skillsDir();

    abstract List<Path> mcpConfigFiles();

    /**
     * The key of the MCP configuration that holds the servers.
     */
    String mcpServersKey(Path mcpConfigFile) {
        return "mcpServers";
    }

    boolean isDetected() {
        return Files.isDirectory(agentDir());
    }

    /**
     * Writes (or rewrites) each skill and returns how many were written.
     */
    int installSkills(List<String> skillNames) throws IOException {
        int count = 0;
        for (String skill : skillNames) {
            Path skillFile = skillFile(skill);
            Files.createDirectories(skillFile.getParent());
            Files.writeString(skillFile, skillContent(skill));
            count++;
        }
        return count;
    }

    /**
     * Deletes each skill that is present and returns how many were deleted.
     */
    int removeSkills(List<String> skillNames) throws IOException {
        int count = 0;
        for (String skill : skillNames) {
            Path skillFile = skillFile(skill);
            if (Files.exists(skillFile)) {
                Path skillDir = skillsDir().resolve(skill);
                if (Files.isDirectory(skillDir)) {
                    try (Stream<Path> files = Files.walk(skillDir)) {
                        for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                            Files.delete(p);
                        }
                    }
                } else {
                    Files.delete(skillFile);
                }
                count++;
            }
        }
        return count;
    }

    void installMcpServer() throws IOException {
        for (Path configFile : mcpConfigFiles()) {
            ObjectNode config = readJson(configFile);
            ObjectNode server = config.withObjectProperty(mcpServersKey(configFile)).putObject(MCP_SERVER_NAME);
            server.put("command", CommandName.get());
            server.putArray("args").add("mcp");
            writeJson(configFile, config);
        }
    }

    void uninstallMcpServer() throws IOException {
        for (Path configFile : mcpConfigFiles()) {
            if (Files.exists(configFile)) {
                ObjectNode config = readJson(configFile);
                if (config.get(mcpServersKey(configFile)) instanceof ObjectNode servers && servers.remove(MCP_SERVER_NAME) != null) {
                    writeJson(configFile, config);
                }
            }
        }
    }

    Path skillFile(String skill) {
        return skillsDir().resolve(skill).resolve("SKILL.md");
    }

    static String skillContent(String skill) {
        String description = SKILL_DESCRIPTIONS.getOrDefault(skill, skill);
        return "---\n" +
               "name: " + skill + "\n" +
               "description: " + description + " with the Moderne CLI.\n" +
               "---\n\n" +
               "# " + skill + "\n\n" +
               description + ". Use the `" + CommandName.get() + "` command line (see `" + CommandName.get() + " --help`) " +
               "and the tools of the `" + MCP_SERVER_NAME + "` MCP server.\n";
    }

    static Path home() {
        return Paths.get(System.getProperty("user.home"));
    }

    private static ObjectNode readJson(Path file) throws IOException {
        if (Files.exists(file) && Files.size(file) > 0 && MAPPER.readTree(file.toFile()) instanceof ObjectNode node) {
            return node;
        }
        return MAPPER.createObjectNode();
    }

    private static void writeJson(Path file, ObjectNode json) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), json);
    }
}

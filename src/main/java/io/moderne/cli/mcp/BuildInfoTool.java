package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.RepositoryDirectory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * MCP tool "build_info". It tells which build tools the repository uses, from the build files
 * found in it, with the repository-relative path of each.
 */
public class BuildInfoTool implements McpTool {

    /**
     * Build file names by build tool.
     */
    private static final Map<String, List<String>> BUILD_FILES = Map.of(
            "maven", List.of("pom.xml"),
            "gradle", List.of("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts"),
            "sbt", List.of("build.sbt"),
            "bazel", List.of("BUILD", "BUILD.bazel", "WORKSPACE", "WORKSPACE.bazel", "MODULE.bazel"),
            "go", List.of("go.mod"),
            "npm", List.of("package.json"),
            "python", List.of("pyproject.toml", "setup.py", "requirements.txt")
    );

    private final McpToolContext ctx;

    public BuildInfoTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool(
                "build_info",
                null,
                "Lists the build tools the current repository uses (Maven, Gradle, sbt, Bazel, Go, npm, Python), " +
                "with the path of each build file found, so the layout of its projects is known before " +
                "searching or running recipes.",
                new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Path repoRoot = ctx.getRepoRoot();
        RepositoryDirectory repoDir = ctx.getRepoDir();
        // Sorted by tool name; each tool's files in walk order.
        Map<String, List<String>> found = new TreeMap<>();
        try {
            Files.walkFileTree(repoRoot, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (dir.equals(repoRoot)) {
                        return FileVisitResult.CONTINUE;
                    }
                    String name = dir.getFileName().toString();
                    if (name.equals(".git") || name.equals(".moderne") ||
                        RepositoryDirectory.directoryExcludedByDefault(dir) || repoDir.isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String name = file.getFileName().toString();
                    BUILD_FILES.forEach((buildTool, names) -> {
                        if (names.contains(name)) {
                            found.computeIfAbsent(buildTool, t -> new ArrayList<>())
                                    .add(repoRoot.relativize(file).toString().replace('\\', '/'));
                        }
                    });
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            return ctx.error("Failed to read the repository: " + e.getMessage());
        }

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("repositoryRoot", repoRoot.toString());
        info.put("buildTools", found);
        return ctx.toJson(info);
    }
}

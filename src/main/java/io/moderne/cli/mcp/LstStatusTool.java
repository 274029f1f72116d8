/*
 * Exposes an MCP tool named lst_status that takes no arguments and returns a JSON snapshot of the
 * LST build tracked by the shared LstManager. The call handler pulls the manager and repository
 * root from McpToolContext, assembles an insertion-ordered map through buildStatus, and serializes
 * it with the context's toJson. buildStatus always emits the repository root and state, then adds
 * optional keys only when they carry data. Its helpers buildSection and projectsSection return
 * null to mean the key is left out. Nothing is cached between calls, so each call reflects the
 * manager's values at that moment.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LstStatusTool implements McpTool {
    private final McpToolContext ctx;

    public LstStatusTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The object schema has no properties, so the tool accepts no input parameters; the
        // remaining constructor arguments are left null.
        McpSchema.Tool tool = new McpSchema.Tool(
                "lst_status",
                null,
                "Reports the status of the LST (Lossless Semantic Tree) build for the current repository. " +
                "The LST enables semantic code analysis and recipe execution. " +
                "Shows build state, source file count, and pending incremental changes.",
                new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                null, null, null
        );
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // Exchange and request are not read; the result depends only on the manager's state when
        // the call arrives.
        return ctx.toJson(buildStatus(ctx.getLstManager(), ctx.getRepoRoot()));
    }

    /**
     * Builds the status map.
     */
    public static Map<String, Object> buildStatus(LstManager lstManager, Path repoRoot) {
        LstManager.State state = lstManager.getState();

        Map<String, Object> status = new LinkedHashMap<>();
        status.put("repositoryRoot", repoRoot.toString());
        status.put("state", state.name());

        // A count of zero is left out rather than reported as 0.
        if (lstManager.getSourceFileCount() > 0) {
            status.put("sourceFileCount", lstManager.getSourceFileCount());
        }

        // The failure reason appears only in the FAILED state and only when one was recorded.
        if (state == LstManager.State.FAILED && lstManager.getBuildStatus().getFailureReason() != null) {
            status.put("failureReason", lstManager.getBuildStatus().getFailureReason());
        }

        if (lstManager.getStoreDir() != null) {
            status.put("lstStoreDir", lstManager.getStoreDir().toString());
        }

        // A null section means the key is absent, not present with a null value.
        Map<String, Object> build = buildSection(lstManager, state);
        if (build != null) {
            status.put("build", build);
        }

        List<Map<String, Object>> projects = projectsSection(lstManager, repoRoot);
        if (projects != null) {
            status.put("projects", projects);
        }

        int pendingChangeCount = lstManager.getPendingChangeCount();
        // A "fileWatcher" entry appears only when changes are pending, for example
        // {"pendingChanges": 3}.
        if (pendingChangeCount > 0) {
            status.put("fileWatcher", Map.of("pendingChanges", pendingChangeCount));
        }

        return status;
    }

    /**
     * Build timing and progress details, or null when no build has been tracked yet.
     */
    private static Map<String, Object> buildSection(LstManager lstManager, LstManager.State state) {
        long buildStartedAt = lstManager.getBuildStatus().getBuildStartedAt();
        // A start time of zero or less means no build has been tracked, so the whole build section
        // is left out.
        if (buildStartedAt <= 0) {
            return null;
        }
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("startedAt", Instant.ofEpochMilli(buildStartedAt).toString());

        // A finished (READY) build reports its completion time; otherwise the elapsed time so far.
        boolean active = state == LstManager.State.READY;
        long endedAt = lstManager.getBuildStatus().getGradleFinishedAt();
        // Only a READY build with a recorded finish reports totalMs; for example, start 1000 and
        // finish 4500 gives 3500. Every other case, including READY without a finish time, reports
        // elapsedMs against the current clock, which keeps growing between calls.
        if (active && endedAt > 0) {
            build.put("completedAt", Instant.ofEpochMilli(endedAt).toString());
            build.put("totalMs", endedAt - buildStartedAt);
        } else {
            build.put("elapsedMs", System.currentTimeMillis() - buildStartedAt);
        }

        // Project progress is only reported while building and once projects have been discovered.
        if (state == LstManager.State.BUILDING || state == LstManager.State.PARTIALLY_READY) {
            int totalProjects = lstManager.getBuildStatus().getTotalProjects();
            // Progress counts are skipped until at least one project has been discovered.
            if (totalProjects > 0) {
                build.put("discoveredProjects", totalProjects);
                build.put("parsedProjects", lstManager.getBuildStatus().getCompletedProjects());
            }
        }

        Map<String, LstBuildStatus.ProjectTiming> projectTimings = lstManager.getBuildStatus().getProjectTimings();
        // totalParseMs adds up each project's own parse duration, so projects parsed at the same
        // time each count in full; for example, 200 ms and 300 ms give 500.
        if (!projectTimings.isEmpty() && active) {
            long totalParseMs = 0;
            for (LstBuildStatus.ProjectTiming timing : projectTimings.values()) {
                totalParseMs += timing.parseFinishedAt() - timing.parseStartedAt();
            }
            build.put("totalParseMs", totalParseMs);
        }

        // Only reported when more than one build step produced source files.
        Map<String, Integer> sourceFilesByBuildStep = lstManager.getBuildStatus().getSourceFilesByBuildStep();
        if (sourceFilesByBuildStep.size() > 1) {
            build.put("sourceFilesByBuildStep", sourceFilesByBuildStep);
        }

        List<String> buildWarnings = lstManager.getBuildStatus().getBuildWarnings();
        if (!buildWarnings.isEmpty()) {
            build.put("warnings", buildWarnings);
        }
        return build;
    }

    /**
     * Per-project timings sorted by parse-finished timestamp, or null when none have been
     * recorded.
     */
    private static List<Map<String, Object>> projectsSection(LstManager lstManager, Path repoRoot) {
        Map<String, LstBuildStatus.ProjectTiming> projectTimings = lstManager.getBuildStatus().getProjectTimings();
        if (projectTimings.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> projects = new ArrayList<>();
        // Sorting by parse-finished time lists projects in the order they completed, and the
        // LinkedHashMap keeps the key order in the JSON.
        projectTimings.values().stream()
                .sorted(Comparator.comparingLong(LstBuildStatus.ProjectTiming::parseFinishedAt))
                .forEach(timing -> {
                    Map<String, Object> projectMap = new LinkedHashMap<>();
                    projectMap.put("projectName", timing.projectPath());
                    if (timing.projectDir() != null) {
                        Path projectDir = Path.of(timing.projectDir());
                        // Path.relativize needs both paths to be of the same kind (both absolute
                        // or both relative) and throws otherwise.
                        projectMap.put("path", repoRoot.relativize(projectDir).toString());
                    }
                    projectMap.put("sourceFileCount", timing.sourceFileCount());
                    projectMap.put("parseMs", timing.parseFinishedAt() - timing.parseStartedAt());
                    projects.add(projectMap);
                });
        return projects;
    }
}

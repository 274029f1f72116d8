package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.trigrep.read.IndexData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MCP tool "build_status". It reports how far the two things the other tools work on have got:
 * the LST build (state, current and failed build steps) and the search index (files indexed and
 * the symbol names they carry, which the search tools' annotation and symbol lookups need).
 */
public class BuildStatusTool implements McpTool {

    private final McpToolContext ctx;

    public BuildStatusTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool(
                "build_status",
                null,
                "Reports the status of the LST build and of the search index for the current repository: the " +
                "LST build state, the build step running and the ones that failed, and how many files and symbol " +
                "names the search index holds. Symbol lookups in trigrep_search need symbolCount > 0.",
                new McpSchema.JsonSchema("object", Map.of(), null, null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        LstManager lstManager = ctx.getLstManager();
        LstBuildStatus buildStatus = lstManager.getBuildStatus();

        // Optional keys are omitted rather than written as null, as in lst_status.
        Map<String, Object> lst = new LinkedHashMap<>();
        lst.put("state", lstManager.getState().name());
        lst.put("sourceFileCount", lstManager.getSourceFileCount());
        if (buildStatus.getCurrentBuildStep() != null) {
            lst.put("currentBuildStep", buildStatus.getCurrentBuildStep());
        }
        if (!buildStatus.getFailedBuildSteps().isEmpty()) {
            lst.put("failedBuildSteps", buildStatus.getFailedBuildSteps());
        }
        if (buildStatus.getFailureReason() != null) {
            lst.put("failureReason", buildStatus.getFailureReason());
        }

        Map<String, Object> searchIndex = new LinkedHashMap<>();
        try {
            List<IndexData> shards = ctx.openSearchIndex();
            int fileCount = 0;
            int symbolCount = 0;
            for (IndexData shard : shards) {
                fileCount += shard.numFiles();
                for (int i = 0; i < shard.numFiles(); i++) {
                    symbolCount += shard.getDocument(i).getSymbols().size();
                }
            }
            searchIndex.put("available", !shards.isEmpty());
            searchIndex.put("fileCount", fileCount);
            searchIndex.put("symbolCount", symbolCount);
        } catch (Exception e) {
            searchIndex.put("available", false);
            searchIndex.put("error", String.valueOf(e.getMessage()));
        }

        Map<String, Object> status = new LinkedHashMap<>();
        status.put("lst", lst);
        status.put("searchIndex", searchIndex);
        return ctx.toJson(status);
    }
}

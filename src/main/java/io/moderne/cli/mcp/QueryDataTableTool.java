/*
 * Exposes a "query_datatable" MCP tool that runs the caller's SQL against recipe-run data tables
 * stored as .csv.gz files under .moderne/mcp/run/<runId>/datatables. handle resolves a run id,
 * either the one given or the most recently modified. ensureLoaded then opens an in-memory DuckDB
 * connection and registers one view per CSV file. executeSql returns the column names and at most
 * MAX_ROWS rows as JSON. The connection and loadedRunId persist across calls, so repeated queries
 * on one run reuse the views, while switching runs drops the old connection and its views.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Lets the LLM run arbitrary SQL against DataTable results from a recipe run.
 * Lazy-loads .csv.gz files from disk into DuckDB on first query.
 */
public class QueryDataTableTool implements McpTool, AutoCloseable {

    /**
     * Row cap: a query yielding 501 or more rows returns the first 500 and sets hasMore.
     */
    private static final int MAX_ROWS = 500;

    private final McpToolContext ctx;
    /**
     * Opened lazily by ensureLoaded and replaced whenever the run changes.
     */
    private @Nullable Connection duckDb;
    /**
     * The run whose views live in duckDb, compared by ensureLoaded to skip reloading.
     */
    private @Nullable String loadedRunId;

    public QueryDataTableTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Does nothing when no connection was opened, and ignores errors while closing.
     */
    @Override
    public void close() {
        try {
            if (duckDb != null && !duckDb.isClosed()) {
                duckDb.close();
            }
        } catch (SQLException ignored) {
        }
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        var tool = new McpSchema.Tool("query_datatable", null,
                "Execute SQL against DataTable results from a recipe run. " +
                        "DataTables are structured tabular outputs produced by recipes (e.g., type references, method calls, symbol listings). " +
                        "Lazily loads .csv.gz files into DuckDB for querying.\n\n" +
                        "Use DESCRIBE <tablename> to discover columns before writing SELECT queries unless you already know the schema. Do not guess column names.\n\n" +
                        "Common tables and their columns:\n" +
                        "- SearchResults: sourcePath, afterSourcePath, recipe\n" +
                        "- SourcesFileResults: sourcePath, afterSourcePath, recipe\n\n" +
                        "Useful queries: SHOW TABLES (list tables), DESCRIBE tablename (show schema), " +
                        "SELECT/aggregate queries. " +
                        "Tables are named by their DataTable class name (e.g., TypesInUse, MethodCalls). " +
                        "If no run is specified, uses the most recent.",
                new McpSchema.JsonSchema("object", Map.of(
                        "sql", Map.of("type", "string",
                                "description", "SQL query to execute " +
                                        "(e.g., \"SHOW TABLES\", \"SELECT * FROM TypesInUse WHERE sourcePath LIKE '%Controller%'\")"),
                        "run", Map.of("type", "string",
                                "description", "runId from a recipe execution response; defaults to the most recent run")
                ), List.of("sql"), null, null, null),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> args = request.arguments();
        String sql = (String) args.get("sql");
        // An absent "run" gives null, which resolveRunId turns into the most recent run.
        String runId = args.containsKey("run") ? (String) args.get("run") : null;

        if (sql == null || sql.isBlank()) {
            return ctx.error("Provide a SQL query in the 'sql' parameter.");
        }

        try {
            // A given id that does not name an existing run directory also ends in this "No recipe
            // runs found" error.
            String resolvedRunId = resolveRunId(runId);
            if (resolvedRunId == null) {
                return ctx.error("No recipe runs found. Run a recipe first to produce DataTable results.");
            }
            ensureLoaded(resolvedRunId);
            return executeSql(sql);
        } catch (Exception e) {
            return ctx.error("Query failed: " + e.getMessage());
        }
    }

    private @Nullable String resolveRunId(@Nullable String runId) throws IOException {
        if (runId != null && !runId.isBlank()) {
            // The id is normalized against the runs directory. An id like "../x" lands outside
            // base and "." equals base, so both return null as if the run were missing.
            Path base = ctx.getRepoRoot().resolve(".moderne/mcp/run").toAbsolutePath().normalize();
            Path runDir = base.resolve(runId).normalize();
            if (!runDir.startsWith(base) || runDir.equals(base)) {
                return null;
            }
            return Files.isDirectory(runDir) ? runId : null;
        }

        // Find most recent run by directory modification time
        Path runsDir = ctx.getRepoRoot().resolve(".moderne/mcp/run");
        if (!Files.isDirectory(runsDir)) {
            return null;
        }

        // Picks the newest directory by last-modified time. A timestamp that cannot be read counts
        // as 0, so that directory ranks oldest.
        try (Stream<Path> dirs = Files.list(runsDir)) {
            return dirs.filter(Files::isDirectory)
                    .max(Comparator.comparingLong(p -> {
                        try {
                            return Files.getLastModifiedTime(p).toMillis();
                        } catch (IOException e) {
                            return 0L;
                        }
                    }))
                    .map(p -> p.getFileName().toString())
                    .orElse(null);
        }
    }

    private void ensureLoaded(String runId) throws IOException, SQLException {
        // Reuses the existing views only when the run matches and the connection is still open.
        if (runId.equals(loadedRunId) && duckDb != null && !duckDb.isClosed()) {
            return;
        }

        // Close previous connection if switching runs
        if (duckDb != null && !duckDb.isClosed()) {
            duckDb.close();
        }
        // A URL with no path opens an in-memory database, so the views disappear when the
        // connection closes.
        duckDb = DriverManager.getConnection("jdbc:duckdb:");
        // Recorded right after opening, so the next call for the same run returns early.
        loadedRunId = runId;

        Path dataTablesDir = ctx.getRepoRoot().resolve(".moderne/mcp/run").resolve(runId).resolve("datatables");
        // Without a datatables directory, the connection stays open with no views, and SHOW TABLES
        // returns nothing.
        if (!Files.isDirectory(dataTablesDir)) {
            return;
        }

        Set<String> viewNames = new HashSet<>();
        try (Stream<Path> files = Files.list(dataTablesDir)) {
            files.filter(p -> p.toString().endsWith(".csv.gz"))
                    .forEach(csvFile -> {
                        String fileName = csvFile.getFileName().toString();
                        // Strip .csv.gz extension
                        String name = fileName.substring(0, fileName.length() - ".csv.gz".length());
                        // Use simple name (strip package if present)
                        String viewName = name.contains(".")
                                ? name.substring(name.lastIndexOf('.') + 1) : name;
                        // Sanitize view name: keep only alphanumeric and underscore
                        viewName = viewName.replaceAll("[^a-zA-Z0-9_]", "");
                        // The file listing order decides which file gets the simple name. A second
                        // a.c.TypesInUse becomes a_c_TypesInUse, which is added without a further
                        // duplicate check.
                        if (!viewNames.add(viewName)) {
                            // Simple name already taken: use the qualified name instead
                            viewName = name.replace('.', '_').replaceAll("[^a-zA-Z0-9_]", "");
                            viewNames.add(viewName);
                        }

                        try {
                            try (var stmt = duckDb.createStatement()) {
                                // Single quotes in the path are doubled for the SQL string
                                // literal, and read_csv_auto infers column names and types from
                                // the file.
                                stmt.execute("CREATE VIEW \"" + viewName + "\" AS " +
                                        "SELECT * FROM read_csv_auto('" +
                                        csvFile.toAbsolutePath().toString().replace("'", "''") +
                                        "')");
                            }
                        } catch (SQLException ignored) {
                            // Table may not be readable by DuckDB — skip silently
                        }
                    });
        }
    }

    private McpSchema.CallToolResult executeSql(String sql) throws SQLException {
        try (var stmt = duckDb.createStatement()) {
            // execute returns false for statements without a result set, such as CREATE, which
            // yields {"status":"ok"}.
            boolean hasResult = stmt.execute(sql);
            if (!hasResult) {
                return ctx.toJson(Map.of("status", "ok"));
            }

            try (ResultSet rs = stmt.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                int colCount = meta.getColumnCount();

                List<String> columns = new ArrayList<>();
                // JDBC column indexes start at 1, so columns.get(i - 1) lines up with
                // rs.getObject(i).
                for (int i = 1; i <= colCount; i++) {
                    columns.add(meta.getColumnName(i));
                }

                List<Map<String, Object>> rows = new ArrayList<>();
                boolean truncated = false;
                int rowCount = 0;
                while (rs.next()) {
                    // The check runs after rs.next() succeeds, so truncated is set only when a
                    // 501st row really exists.
                    if (rowCount >= MAX_ROWS) {
                        truncated = true;
                        break;
                    }
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= colCount; i++) {
                        // Duplicate column names collapse into one key, and the later column's
                        // value wins.
                        row.put(columns.get(i - 1), rs.getObject(i));
                    }
                    rows.add(row);
                    rowCount++;
                }

                Map<String, Object> result = new LinkedHashMap<>();
                result.put("columns", columns);
                result.put("rows", rows);
                // The count of rows returned, not the total the query would produce.
                result.put("rowCount", rows.size());
                if (truncated) {
                    result.put("hasMore", true);
                    result.put("hint", "Use LIMIT/OFFSET or WHERE clauses to paginate");
                }

                return ctx.toJson(result);
            }
        }
    }
}

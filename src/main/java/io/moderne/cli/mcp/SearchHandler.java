/*
 * Runs one indexed code search for both search tools and shapes the result into a JSON response.
 * It reads query, maxResults, offset, output_mode and context from the raw argument map, opens the
 * index shards from the context and runs the query. It then cuts a page of file entries out of the
 * result and reports timing and totals to the transcript watcher when one is set. The response
 * always carries matchCount, fileCount and durationMs, and output_mode picks one of three shapes
 * for its files list. Any exception inside the try becomes a "Search failed" error result.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.trigrep.query.QueryLanguage;
import io.moderne.trigrep.search.ContextLine;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.search.SearchResult;
import io.moderne.trigrep.search.Searcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared search logic for {@link SearchTool} and {@link StructuralSearchTool}.
 */
class SearchHandler {

    static McpSchema.CallToolResult handle(
            McpToolContext ctx,
            TranscriptWatcher transcriptWatcher,
            String toolName,
            Map<String, Object> args) {
        var query = (String) args.get("query");
        // A missing, empty or whitespace-only query returns an error before the index is touched.
        if (query == null || query.isBlank()) {
            return ctx.error("'query' parameter is required");
        }

        int maxResults = 20;
        if (args.containsKey("maxResults")) {
            // Numeric arguments are read through Number, so integer and floating JSON values both
            // work and fractions are truncated. These reads sit before the try, so a non-numeric
            // value throws out of the method instead of becoming an error result.
            maxResults = ((Number) args.get("maxResults")).intValue();
        }

        int offset = 0;
        if (args.containsKey("offset")) {
            offset = ((Number) args.get("offset")).intValue();
        }

        String outputMode = "content";
        if (args.containsKey("output_mode")) {
            outputMode = (String) args.get("output_mode");
        }

        int contextLines = 0;
        if (args.containsKey("context")) {
            contextLines = ((Number) args.get("context")).intValue();
        }

        try {
            // An empty shard list means no index has been built yet, and that case returns an
            // error rather than an empty result.
            var shards = ctx.openSearchIndex();
            if (shards.isEmpty()) {
                return ctx.error("No search index available yet. The index is being built automatically.");
            }

            // The match cap is one past the last requested entry, so that a result beyond the page
            // can surface and set hasMore below. For example, offset 20 with maxResults 20 gives a
            // cap of 41.
            var searcher = Searcher.forShards(shards, SearchOptions.defaults()
                    .withMaxMatches(offset + maxResults + 1)
                    .withContextLines(contextLines));

            long startNanos = System.nanoTime();
            // The timing covers only parsing and searching, not building the response.
            SearchResult searchResult = searcher.parseAndSearch(query, QueryLanguage.ZOEKT, true);
            long durationMs = (System.nanoTime() - startNanos) / 1_000_000;

            // Apply offset and maxResults to file entries
            List<FileMatch> allFiles = searchResult.getFiles();
            // Worked page with offset 20 and maxResults 20: with 45 files, hasMore is true and the
            // page is files 20 to 39. With 25 files, the page is 20 to 24 and hasMore is false. An
            // offset past the end clamps both bounds to the size and yields an empty page.
            boolean hasMore = allFiles.size() > offset + maxResults;
            List<FileMatch> fileEntries = allFiles.subList(
                    Math.min(offset, allFiles.size()),
                    Math.min(offset + maxResults, allFiles.size()));

            // Count total matched lines across returned file entries
            int totalMatchCount = 0;
            // matchCount in the response counts matched lines only within the returned page,
            // unlike the whole-result totals sent to the transcript watcher.
            for (var fm : fileEntries) {
                totalMatchCount += fm.getLineMatches().size();
            }

            // The watcher is null when the calling tool has none attached; otherwise it receives
            // the full result's match and file counts, not the page's.
            if (transcriptWatcher != null) {
                transcriptWatcher.recordSearchToolCall(toolName, query,
                        searchResult.getMatchCount(), searchResult.getFileCount(), durationMs);
            }

            var response = new LinkedHashMap<String, Object>();
            response.put("matchCount", totalMatchCount);
            response.put("fileCount", fileEntries.size());
            response.put("durationMs", durationMs);
            // offset and hasMore are added only when they carry information, so a complete first
            // page has neither key.
            if (offset > 0) {
                response.put("offset", offset);
            }
            if (hasMore) {
                response.put("hasMore", Boolean.TRUE);
            }

            // Any mode other than the two named ones, including "content" itself, falls to the
            // default branch. A JSON null output_mode makes the switch throw, and the catch turns
            // that into an error result.
            switch (outputMode) {
                case "files_with_matches" -> {
                    var fileList = new ArrayList<String>();
                    for (var fm : fileEntries) {
                        fileList.add(fm.getFileName());
                    }
                    response.put("files", fileList);
                }
                case "count" -> {
                    var fileList = new ArrayList<Map<String, Object>>();
                    for (var fm : fileEntries) {
                        // The per-file count is the number of matched lines, not the number of
                        // fragments within them.
                        fileList.add(Map.of("path", fm.getFileName(),
                                "count", fm.getLineMatches().size()));
                    }
                    response.put("files", fileList);
                }
                default -> { // "content"
                    var fileList = new ArrayList<Map<String, Object>>();
                    for (var fm : fileEntries) {
                        var fileMap = new LinkedHashMap<String, Object>();
                        fileMap.put("path", fm.getFileName());
                        if (fm.getLanguage() != null) {
                            fileMap.put("language", fm.getLanguage());
                        }

                        var lineMatches = new ArrayList<Map<String, Object>>();
                        List<LineMatch> matches = fm.getLineMatches();
                        for (int i = 0; i < matches.size(); i++) {
                            LineMatch lm = matches.get(i);
                            var lineMap = new LinkedHashMap<String, Object>();
                            lineMap.put("line", lm.getLineNumber());
                            lineMap.put("content", lm.getLineContent());

                            // Fragments give the column offset and length of each hit inside the
                            // line and are left out when none are reported.
                            if (lm.getFragments() != null && !lm.getFragments().isEmpty()) {
                                var fragments = new ArrayList<Map<String, Object>>();
                                // Going through a raw List retypes the returned list, so the loop
                                // can read Fragment elements.
                                for (LineMatch.Fragment f : (List<LineMatch.Fragment>) (List) lm.getFragments()) {
                                    fragments.add(Map.of(
                                            "offset", f.getLineOffset(),
                                            "length", f.getLength()));
                                }
                                lineMap.put("fragments", fragments);
                            }

                            // Include context lines when requested, skipping ones a prior match
                            // has already reported (to avoid duplicates)
                            if (contextLines > 0) {
                                List<ContextLine> before = lm.getBeforeContext();
                                List<ContextLine> after = lm.getAfterContext();

                                if (i > 0) {
                                    // Filter out before-context lines already reported
                                    // by the previous match's after-context
                                    LineMatch prev = matches.get(i - 1);
                                    int lastReported = prev.getLineNumber();
                                    // Without after-context, the previous match's own line is the
                                    // cutoff. The previous match's unfiltered after-context is
                                    // what counts here.
                                    if (!prev.getAfterContext().isEmpty()) {
                                        lastReported = ((ContextLine) prev.getAfterContext().get(
                                                prev.getAfterContext().size() - 1)).getLineNumber();
                                    }
                                    final int cutoff = lastReported;
                                    before = before.stream()
                                            .filter(cl -> cl.getLineNumber() > cutoff)
                                            .toList();
                                }

                                // Empty context lists are omitted instead of being written as
                                // empty arrays.
                                if (!before.isEmpty()) {
                                    lineMap.put("beforeContext", contextToList(before));
                                }
                                if (!after.isEmpty()) {
                                    lineMap.put("afterContext", contextToList(after));
                                }
                            }

                            lineMatches.add(lineMap);
                        }
                        fileMap.put("matches", lineMatches);
                        fileList.add(fileMap);
                    }
                    response.put("files", fileList);
                }
            }

            return ctx.toJson(response);
        } catch (Exception e) {
            // Only the exception message reaches the caller, so an exception without a message
            // gives "Search failed: null".
            return ctx.error("Search failed: " + e.getMessage());
        }
    }

    /**
     * Keeps the order of the context lines; Map.of throws NullPointerException on a null line
     * content.
     */
    private static List<Map<String, Object>> contextToList(List<ContextLine> contextLines) {
        var list = new ArrayList<Map<String, Object>>(contextLines.size());
        for (var cl : contextLines) {
            list.add(Map.of("line", cl.getLineNumber(), "content", cl.getContent()));
        }
        return list;
    }
}

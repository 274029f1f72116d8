package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.LicenseValidator;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.ui.RichTerminalDetector;
import io.moderne.cli.ui.diff.FileChange;
import io.moderne.cli.ui.diff.RichDiffRenderer;
import io.moderne.trigrep.query.QueryLanguage;
import io.moderne.trigrep.read.IndexData;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.fusesource.jansi.Ansi;
import org.dorlerio.Validated;
import org.dorlerio.marker.Marker;

import picocli.CommandLine;

/**
 * Mod command to search repositories using trigram indexes.
 * <p>
 * This command searches pre-built trigram indexes for fast code search.
 * Indexes must be built first using `mod postbuild search index`.
 */
@CommandLine.Command(name = "search",
        header = "Search repositories using trigram indexes.",
        description = "Searches pre-built trigram indexes for each repository in the working set. Run @|bold mod postbuild search index|@ to generate the indexes.")
public class Search extends OrganizationWalkingCommand {
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule());

    /**
     * The query parts from positional arguments.
     * Each part is quoted as needed before the parts are joined into one query.
     */
    @CommandLine.Parameters(index = "1", arity = "1..*",
            description = "Search query (supports Sourcegraph syntax)")
    public List<String> queryParts;

    @SuppressWarnings("unused")
    @CommandLine.Option(names = {"-m", "--max"},
            description = "Maximum number of results per repository (default: 100)",
            defaultValue = "100")
    public int maxResults;

    @CommandLine.Option(names = "--output",
            description = "Output mode: rich (default, highlighted diffs with run directory) or plain (fast text output)",
            defaultValue = "rich")
    public OutputMode outputMode;

    @CommandLine.Option(names = "--syntax",
            description = "Query syntax: sourcegraph (default) or zoekt",
            defaultValue = "sourcegraph",
            converter = QueryLanguageConverter.class)
    public QueryLanguage syntax;

    public enum OutputMode {
        plain, rich
    }

    final AtomicInteger matchCount = new AtomicInteger(0);
    final AtomicInteger fileCount = new AtomicInteger(0);
    final AtomicInteger repositoryCount = new AtomicInteger(0);
    final List<SearchResult> results = new ArrayList<>();
    final AtomicInteger noIndexCount = new AtomicInteger(0);
    final AtomicInteger emptyShardsCount = new AtomicInteger(0);

    /// Follow-up hints to show once the search has completed.
    final Set<SearchNextSteps> nextSteps = EnumSet.noneOf(SearchNextSteps.class);

    private LicenseValidator licenseValidator;

    enum SearchNextSteps {
        NoIndex,
        NoShards,
    }

    @Override
    public final void start() {
        licenseValidator = new LicenseValidator();
        licenseValidator.load();
        // The license is checked before any query is built or task started. Every failure from
        // this validator and from the shared validation becomes a suggestion on the error.
        if (!licenseValidator.isValid()) {
            CommandException.Builder builder = CommandException.builder("A valid license is required to use mod search.")
                    .showStack(false);
            // The cause is attached and shown only when the validator recorded one.
            if (licenseValidator.getCause() != null) {
                builder.cause(licenseValidator.getCause())
                        .showCause(true);
            }
            for (Validated.Invalid<Object> failedValidation : licenseValidator.getValidation()
                    .failures()) {
                var failureMessage = failedValidation.getMessage();
                builder.suggest(Ansi.ansi().render(failureMessage));
            }
            for (Validated.Invalid<Object> failedValidation : LicenseValidator.getSharedValidation()
                    .failures()) {
                var failureMessage = failedValidation.getMessage();
                builder.suggest(Ansi.ansi().render(failureMessage));
            }
            throw builder.build();
        }

        // Build the query: each positional arg is quoted as needed
        String query = queryParts.stream()
                .map(Search::quoteQueryPart)
                .collect(Collectors.joining(" "));

        // The task label shows the query after quoting, which is the same string that is passed to
        // the search.
        runTask(new Task(this, "Searching for: " + query, this::partitions) {
            @Override
            public MultiTaskCommand.Completion run() {
                return summarize();
            }
        });
    }

    @Override
    public final MultiTaskCommand.Completion summarize() {
        MultiTaskCommand.Completion.Builder builder = MultiTaskCommand.Completion.builder();
        builder.message(
                "Found %d matches in %d files across %d repositories."
                        .formatted(matchCount.get(), fileCount.get(), repositoryCount.get()));

        // EnumSet iterates in declaration order, so the NoIndex hint always comes before the
        // NoShards hint.
        for (SearchNextSteps nextStep : nextSteps) {
            switch (nextStep) {
                // The verb is singular only when the count is exactly 1.
                case NoIndex -> builder.nextSteps(Ansi.ansi().render(
                        "%d %s no search index. Run @|bold mod postbuild search index|@ to generate indexes from existing LSTs.",
                        noIndexCount.get(),
                        noIndexCount.get() == 1 ? "repository has" : "repositories have"
                ).toString());
                case NoShards -> builder.nextSteps(Ansi.ansi().render(
                        "%d %s empty search indexes. Run @|bold mod postbuild search index --force|@ to regenerate.",
                        emptyShardsCount.get(),
                        emptyShardsCount.get() == 1 ? "repository has" : "repositories have"
                ).toString());
            }
        }
        return builder.build();
    }

    /**
     * Truncate a string to 100 characters, adding "..." if truncated.
     */
    private static String truncate(String s, int maxLength) {
        if (s.length() <= 100) {
            return s;
        }
        return s.substring(0, 97) + "...";
    }

    static class QueryLanguageConverter implements CommandLine.ITypeConverter<QueryLanguage> {
        @Override
        public QueryLanguage convert(String value) {
            // Upper-casing lets "zoekt" or "sourcegraph" match the enum constants. An unknown name
            // makes valueOf throw IllegalArgumentException.
            return QueryLanguage.valueOf(value.toUpperCase());
        }
    }

    /// Pattern matching characters that should trigger quoting in a Sourcegraph query.
    /// These are syntax-significant characters that need to be quoted when part of a value.
    private static final Pattern quotingPattern = Pattern.compile("[():|\\s]");

    /// Sourcegraph query filter keys that should be preserved in the output.
    /// When a query starts with one of these prefixes, the rest is the value to quote.
    private static final Pattern filterPattern = Pattern.compile(
            "^(-?(?:file|f|path|repo|r|sym|symbol|case|lang|language|l|branch|b|rev|revision|type|select|count|visibility|content|context|patternType|patterntype|fork|archived|timeout|static|final|abstract|extends|implements|returns|throws|struct|structural):)(.+)$",
            Pattern.DOTALL);

    /**
     * Quote a single query part for Sourcegraph syntax.
     * Only quotes if the part contains characters that need quoting.
     * Escapes any internal double quotes.
     */
    static String quoteQueryPart(String value) {
        // Check if this is a filter key:value pattern (e.g., lang:java, file:*.xml)
        Matcher filterMatcher = filterPattern.matcher(value);
        // Covers optionally negated filters such as -file:x. The value must be at least one
        // character long, so a bare "lang:" is treated as a plain term.
        if (filterMatcher.matches()) {
            String key = filterMatcher.group(1);
            String filterValue = filterMatcher.group(2);
            // Already quoted or is a regex pattern - leave unchanged
            if (filterValue.startsWith("\"") || filterValue.startsWith("/")) {
                return value;
            }
            if (quotingPattern.matcher(filterValue).find()) {
                // Only the value is wrapped, and its inner double quotes are escaped. "file:my
                // dir/a.txt" becomes file:"my dir/a.txt", and "repo:(a|b)" becomes repo:"(a|b)".
                return key + "\"" + filterValue.replace("\"", "\\\"") + "\"";
            }
            return value;
        }

        // For non-filter patterns, quote only if it contains a space
        if (value.contains(" ")) {
            return "\"" + value.replace("\"", "\\\"") + "\"";
        }

        return value;
    }

    /// Write before/after files for the file matches of a search result.
    /// The before copy is the original content; the after-fenced copy has markers injected at match offsets.
    /// The changes are then rendered with the rich diff renderer.
    @SneakyThrows
    private void writeMarkedFiles(TaskProgressBar<Search> progressBar,
                                  RepositoryDirectory.Partition partition, SearchResult result, List<IndexData> shards) {
        // Output is placed under a directory specific to this runId, so separate runs do not
        // overwrite each other.
        Path commandDir = partition.commandOutputDir(RepositoryDirectory.ModCommand.Search, this.runId);
        Path beforeDir = commandDir.resolve("before");
        Path afterFencedDir = commandDir.resolve("after-fenced");
        Path changesJson = commandDir.resolve("changes.json");

        // Original files (unmodified) are in the repo's rootDir on disk
        Path rootDir = partition.getDirectory().getRootDir();

        // Create output directories
        Files.createDirectories(beforeDir);
        Files.createDirectories(afterFencedDir);

        List<FileChange> changes = new ArrayList<>();

        for (FileMatch fileMatch : result.getFiles()) {
            String fileName = fileMatch.getFileName();
            // fileName is a relative path. The same relative path is reused under before/ and
            // after-fenced/, so nested directories are mirrored.
            Path originalFile = rootDir.resolve(fileName);
            String originalContent;

            if (!Files.exists(originalFile)) {
                // File not on disk — try to read from trigram index
                String targetPath = fileName;
                byte[] indexedBytes = null;
                // The labelled break leaves both loops at the first shard holding a file of that
                // name, so earlier shards take precedence.
                shardSearch:
                for (IndexData shard : shards) {
                    for (int fi = 0; fi < shard.numFiles(); fi++) {
                        if (targetPath.equals(shard.getFileName(fi))) {
                            indexedBytes = shard.readFileContent(fi);
                            break shardSearch;
                        }
                    }
                }
                // A file that is neither on disk nor in any shard is skipped and gets no entry in
                // changes.json.
                if (indexedBytes == null) {
                    continue;
                }
                originalContent = new String(indexedBytes, StandardCharsets.UTF_8);
            } else {
                originalContent = new String(Files.readAllBytes(originalFile), StandardCharsets.UTF_8);
            }

            // Insert markers into the content at match offsets
            FencedResult fenced = injectMarkers(originalContent, fileMatch);

            // Write before file (clean)
            Path beforeFile = beforeDir.resolve(fileName);
            Path afterFencedFile = afterFencedDir.resolve(fileName);
            // Nested file names need their parent directories created in both trees.
            Files.createDirectories(beforeFile.getParent());
            Files.createDirectories(afterFencedFile.getParent());

            Files.writeString(beforeFile, originalContent);
            Files.writeString(afterFencedFile, fenced.content);

            changes.add(new FileChange(fileName, fileName, "MODIFY",
                    fenced.markers, null, true, false));
        }

        // Write changes.json
        objectMapper.writeValue(changesJson.toFile(), changes);

        // Stream diff output via the rich diff renderer
        if (RichTerminalDetector.isUtf8ExtendedSupported() && !changes.isEmpty()) {
            RichDiffRenderer renderer = RichDiffRenderer.forSearch();
            String rendered = renderer.render(changes, beforeDir, afterFencedDir);
            if (!rendered.isEmpty()) {
                // Each rendered line is reported on its own through the progress bar. The -1 limit
                // keeps trailing empty lines.
                for (String line : rendered.split("\n", -1)) {
                    progressBar.intermediateResult(line);
                }
            }
        }
    }

    /// Fenced file content together with the markers for its fences.
    private static class FencedResult {
        final String content;

        final List<Marker> markers;

        FencedResult(String content, List<Marker> markers) {
            this.content = content;
            this.markers = markers;
        }
    }

    /// Inject `{{uuid}}` fences into file content at match offsets.
    /// Fences are placed around each matched fragment so the diff renderer
    /// highlights only the matched portion of the line.
    /// Returns both the modified content and a SearchResult marker for each fence pair.
    private FencedResult injectMarkers(String content, FileMatch fileMatch) {
        List<Marker> markers = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so a final newline survives. "a\nb\n" splits
        // into ["a","b",""] and is rejoined as "a\nb\n".
        String[] lines = content.split("\n", -1);

        StringBuilder result = new StringBuilder();
        // Build a map of line number -> LineMatch
        Map<Integer, LineMatch> lineMarkerMap = new HashMap<>();
        for (LineMatch lm : fileMatch.getLineMatches()) {
            // Keyed by line number, so if two LineMatches share a line number the later one
            // replaces the earlier.
            lineMarkerMap.put(lm.getLineNumber(), lm);
        }

        // Line numbers are 1-based, matching the keys of lineMarkerMap.
        for (int lineNum = 1; lineNum <= lines.length; lineNum++) {
            String line = lines[lineNum - 1];
            LineMatch lm = lineMarkerMap.get(lineNum);

            if (lm != null) {
                StringBuilder modified = new StringBuilder(line);
                boolean injected = false;

                // Build fragment list sorted by descending offset so earlier insertions don't shift later ones
                List<LineMatch.Fragment> fragments = lm.getFragments();
                if (fragments != null && !fragments.isEmpty()) {
                    List<LineMatch.Fragment> sorted = new ArrayList<>(fragments);
                    // Fragments are applied from the highest offset down. Each insertion then
                    // lands to the right of every offset still to be used, so those offsets keep
                    // pointing into the original line.
                    sorted.sort((a, b) -> Integer.compare(b.getLineOffset(), a.getLineOffset()));

                    for (LineMatch.Fragment frag : sorted) {
                        int ms = frag.getLineOffset();
                        int me = ms + frag.getLength();
                        // Offsets are clamped to the line. A fragment running past the end is
                        // shortened, and one that ends up empty or inverted gets no fence.
                        if (ms < 0) ms = 0;
                        if (me > modified.length()) me = modified.length();
                        if (ms < me) {
                            UUID markerId = UUID.randomUUID();
                            // One marker is added per fence pair, using the same UUID as the fence
                            // text, so each marker can be matched to its fence. Within a line,
                            // markers are listed in descending-offset order.
                            markers.add(new org.dorlerio.marker.SearchResult(markerId, null));
                            String markerStr = "{{" + markerId + "}}";
                            // Insert the closing fence before the opening one. Inserting at ms
                            // first would push the end offset right by the fence length. For ms=4,
                            // me=7 in "foo barbaz", the text is inserted at 7 and then at 4.
                            modified.insert(me, markerStr);
                            modified.insert(ms, markerStr);
                            injected = true;
                        }
                    }
                }

                // Reached when no fragment produced a fence, including when the fragments are null
                // or empty. The whole line is wrapped without its surrounding whitespace. Blank
                // lines get neither a fence nor a marker.
                if (!injected && !line.isBlank()) {
                    // Fallback: no usable fragment offsets, trim whitespace and wrap.
                    // Skipped for blank lines.
                    UUID markerId = UUID.randomUUID();
                    markers.add(new org.dorlerio.marker.SearchResult(markerId, null));

                    // For "  x = 1;  " the trimmed span is start=2, end=8, so the fences enclose
                    // only "x = 1;".
                    int start = 0;
                    int end = line.length();
                    while (start < end && Character.isWhitespace(line.charAt(start))) start++;
                    while (end > start && Character.isWhitespace(line.charAt(end - 1))) end--;

                    String markerStr = "{{" + markerId + "}}";
                    modified = new StringBuilder(line);
                    modified.insert(end, markerStr);
                    modified.insert(start, markerStr);
                }

                result.append(modified);
            } else {
                result.append(line);
            }

            // A newline goes between lines only, never after the last element, which reproduces
            // the original line endings.
            if (lineNum < lines.length) {
                result.append("\n");
            }
        }

        return new FencedResult(result.toString(), markers);
    }
}

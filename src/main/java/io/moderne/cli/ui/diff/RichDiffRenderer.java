package io.moderne.cli.ui.diff;

import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.RichTerminalDetector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.InMemoryDiffEntry;
import org.dorlerio.internal.StringUtils;
import org.eclipse.jgit.lib.FileMode;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markup;
import org.dorlerio.marker.SearchResult;

/**
 * Rich diff renderer using true-color ANSI backgrounds and {@code Icons.BULLET} file headers.
 *
 * <p>Layout per file:</p>
 * <pre>
 * {@code
 *  ● Update(build.gradle)
 *
 *        9 + plugins {                          ← green bg
 *       10       id 'io.moderne.static-analysis' version '2.12.0'
 *       11 +     id 'io.moderne.gradle-module-plugin' version '1.0.1'  ← green bg
 *       12   }                                   ← dim line number
 *
 *    ℹ️ Marker annotation                         ← inline marker
 *
 *        ... (nnn more lines)
 * }
 * </pre>
 *
 * <h2>Fence-based styling</h2>
 *
 * <p>Marker fences ({@code {{uuid}}...{{uuid}}}) are embedded directly in the diff lines.
 * The styling logic works as follows:</p>
 *
 * <ol>
 *   <li>When a fence pair {@code {{uuid}}...{{uuid}}} is found, the region between
 *       them is styled based on the <b>actual marker type</b> resolved from
 *       the shared marker lookup map (populated from the markers of the file changes):
 *       <ul>
 *         <li>{@link SearchResult} → inverse video</li>
 *         <li>{@link Markup.Error} → bold + underline + red fg</li>
 *         <li>{@link Markup.Warn} → bold + underline + yellow fg</li>
 *         <li>{@link Markup.Info} → bold + underline + blue fg</li>
 *         <li>{@link Markup.Debug} → grey</li>
 *         <li>Missing from the lookup → inverse video</li>
 *       </ul>
 *   </li>
 *   <li>The fences themselves are stripped for clean display.</li>
 * </ol>
 */
public class RichDiffRenderer {

    private static final int DEFAULT_MAX_LINES_PER_FILE = 50;
    private static final int DEFAULT_MAX_FILES = 10;

    private static final Pattern FILE_HEADER_PATTERN = Pattern.compile("^diff --git a/(.*) b/(.*)$");
    private static final Pattern OLD_FILE_PATTERN = Pattern.compile("^--- (.*)$");
    private static final Pattern NEW_FILE_PATTERN = Pattern.compile("^\\+\\+\\+ (.*)$");
    /**
     * Groups 1 and 3 are the old and new start lines. The counts in groups 2 and 4 are optional,
     * and group 5 is any trailing section text.
     */
    private static final Pattern HUNK_HEADER_PATTERN = Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@(.*)$");

    /**
     * Matches a marker fence {@code {{uuid}}}.
     * <p>
     * The first fence with a given UUID opens a region styled with the marker's
     * color, and the next fence with the same UUID closes it again.
     */
    private static final Pattern ORPHAN_FENCE_PATTERN = Pattern.compile(
            "\\{\\{[a-f0-9-]+}}");

    /**
     * GIT_BINARY_PATCH_PATTERN and the pattern below flag a file as binary. The parser skips the
     * patch payload lines because they come before any hunk.
     */
    private static final Pattern GIT_BINARY_PATCH_PATTERN = Pattern.compile(
            "^GIT binary patch$");

    private static final Pattern BINARY_FILES_DIFFER_PATTERN = Pattern.compile(
            "^Binary files .* and .* differ$");

    private static final int TAB_WIDTH = 4;

    private final int maxLinesPerFile;
    private final int maxFiles;
    private final boolean showOperation;

    public RichDiffRenderer() {
        this(DEFAULT_MAX_LINES_PER_FILE, DEFAULT_MAX_FILES, true);
    }

    public RichDiffRenderer(int maxLinesPerFile, int maxFiles) {
        this(maxLinesPerFile, maxFiles, true);
    }

    /**
     * When showOperation is false, the header reads "File" instead of Create/Update/Delete.
     */
    public RichDiffRenderer(int maxLinesPerFile, int maxFiles, boolean showOperation) {
        this.maxLinesPerFile = maxLinesPerFile;
        this.maxFiles = maxFiles;
        this.showOperation = showOperation;
    }

    /**
     * Create a renderer for search results.
     * Shows line number gutters but replaces the operation prefix (Create/Update/Delete) with "File".
     */
    public static RichDiffRenderer forSearch() {
        return new RichDiffRenderer(DEFAULT_MAX_LINES_PER_FILE, DEFAULT_MAX_FILES, false);
    }

    /**
     * Render changes from directories.
     *
     * @param changes          list of file changes
     * @param beforeDir        directory containing before versions
     * @param afterFencedDir   directory containing fenced after versions
     * @return the rendered diff output with fences replaced by styling
     */
    public String render(List<FileChange> changes, Path beforeDir, Path afterFencedDir) {
        // With no changes there is nothing to render, so no file count line is added either.
        if (changes.isEmpty()) {
            return "";
        }

        // Build marker lookup map from all file changes
        Map<UUID, Marker> markerLookup = new HashMap<>();
        // One lookup covers all files, so a fence in one file can resolve a marker attached to
        // another change. If two markers share an id, the later one wins.
        for (FileChange change : changes) {
            for (Marker marker : change.getMarkers()) {
                markerLookup.put(marker.getId(), marker);
            }
        }

        StringBuilder result = new StringBuilder();
        int filesRendered = 0;

        for (FileChange change : changes) {
            // Every change counts toward maxFiles, including ones whose diff is blank and prints
            // nothing. The "more files" note below is based only on changes.size().
            if (filesRendered >= maxFiles) {
                break;
            }

            byte[] beforeContent = loadContent(beforeDir, change.getBeforePath());
            byte[] afterFenced = loadContent(afterFencedDir, change.getAfterPath());

            computeUnifiedDiff(change.getBeforePath(), change.getAfterPath(), beforeContent, afterFenced)
                    .ifPresent(unifiedDiff -> {
                        // Each diff is computed for a single file pair, so only the first parsed
                        // FileDiff is rendered.
                        List<FileDiff> parsed = parse(unifiedDiff);
                        if (!parsed.isEmpty()) {
                            // The newline separates files; none is added before the first file.
                            if (result.length() > 0) {
                                result.append("\n");
                            }
                            result.append(renderFileDiffWithFences(parsed.get(0), markerLookup));
                        }
                    });

            filesRendered++;
        }

        if (changes.size() > maxFiles) {
            result.append("\n");
            result.append(ModerneColors.Grey.highlight(String.format("  ... (%d more files not shown)", changes.size() - maxFiles)));
        }

        return result.toString();
    }

    /**
     * Compute a unified diff using DorleRio's InMemoryDiffEntry.
     */
    private Optional<String> computeUnifiedDiff(@Nullable String beforePath, @Nullable String afterPath,
            byte[] beforeContent, byte[] afterContent) {
        // A null path means that side is absent. It gets FileMode.MISSING, so the diff comes out
        // as a create or a delete.
        Path before = beforePath != null ? Paths.get(beforePath) : null;
        Path after = afterPath != null ? Paths.get(afterPath) : null;
        FileMode beforeMode = beforePath == null ? FileMode.MISSING : FileMode.REGULAR_FILE;
        FileMode afterMode = afterPath == null ? FileMode.MISSING : FileMode.REGULAR_FILE;

        try (InMemoryDiffEntry entry = new InMemoryDiffEntry(
                before, after, null,
                beforeContent, afterContent,
                Collections.emptySet(),
                beforeMode, afterMode,
                false)) {
            String result = entry.getDiff(false);
            // A blank diff means nothing changed, so the file is skipped without a header.
            return StringUtils.isBlank(result) ? Optional.empty() : Optional.of(result);
        }
    }

    /**
     * A null path or a file that does not exist reads as empty content, which works with MISSING
     * mode for creates and deletes. Read failures are rethrown unchecked.
     */
    private byte[] loadContent(Path dir, @Nullable String relativePath) {
        if (relativePath == null) {
            return new byte[0];
        }
        Path file = dir.resolve(relativePath);
        if (!Files.exists(file)) {
            return new byte[0];
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read file: " + file, e);
        }
    }

    List<FileDiff> parse(String unifiedDiff) {
        List<FileDiff> fileDiffs = new ArrayList<>();
        // A limit of -1 keeps trailing empty strings. Inside a hunk an empty line is treated as
        // context, not ignored.
        String[] lines = (unifiedDiff.endsWith("\n")
                ? unifiedDiff.substring(0, unifiedDiff.length() - 1) : unifiedDiff).split("\n", -1);

        FileDiff currentFile = null;
        Hunk currentHunk = null;
        int oldLineNumber = 0;
        int newLineNumber = 0;

        for (String line : lines) {
            Matcher fileHeaderMatcher = FILE_HEADER_PATTERN.matcher(line);
            if (fileHeaderMatcher.matches()) {
                if (currentFile != null) {
                    if (currentHunk != null) {
                        currentFile.hunks.add(currentHunk);
                    }
                    fileDiffs.add(currentFile);
                }
                currentFile = new FileDiff();
                // Both paths are taken from the git header so they are set even when no "---" or
                // "+++" line follows, as with binary diffs. Later "---"/"+++" or file mode lines
                // override them.
                currentFile.oldPath = fileHeaderMatcher.group(1);
                currentFile.newPath = fileHeaderMatcher.group(2);
                currentHunk = null;
                continue;
            }

            if (currentFile != null && line.startsWith("new file mode ")) {
                currentFile.oldPath = "/dev/null";
                continue;
            }
            if (currentFile != null && line.startsWith("deleted file mode ")) {
                currentFile.newPath = "/dev/null";
                continue;
            }

            Matcher oldFileMatcher = OLD_FILE_PATTERN.matcher(line);
            // "---" and "+++" lines are only read as path lines once a file header has been seen
            // and before the file's first hunk.
            // The "a/" and "b/" prefixes are stripped, but "/dev/null" is kept as is.
            if (oldFileMatcher.matches() && currentFile != null && currentHunk == null) {
                String path = oldFileMatcher.group(1);
                if (path.startsWith("a/")) {
                    path = path.substring(2);
                }
                currentFile.oldPath = path;
                continue;
            }

            Matcher newFileMatcher = NEW_FILE_PATTERN.matcher(line);
            if (newFileMatcher.matches() && currentFile != null && currentHunk == null) {
                String path = newFileMatcher.group(1);
                if (path.startsWith("b/")) {
                    path = path.substring(2);
                }
                currentFile.newPath = path;
                continue;
            }

            // Detect binary file markers (e.g., "GIT binary patch" or "Binary files X and Y differ")
            if (currentFile != null &&
                    (GIT_BINARY_PATCH_PATTERN.matcher(line).matches() ||
                     BINARY_FILES_DIFFER_PATTERN.matcher(line).matches())) {
                currentFile.isBinary = true;
                continue;
            }

            Matcher hunkMatcher = HUNK_HEADER_PATTERN.matcher(line);
            if (hunkMatcher.matches()) {
                // A hunk that has no preceding git header still gets a FileDiff. Its paths stay
                // null, so it renders as a Create of "unknown".
                if (currentFile == null) {
                    currentFile = new FileDiff();
                }
                if (currentHunk != null) {
                    currentFile.hunks.add(currentHunk);
                }
                currentHunk = new Hunk();
                currentHunk.header = line;
                // The counters restart from the hunk's start lines (groups 1 and 3). The optional
                // counts in groups 2 and 4 are not used.
                oldLineNumber = Integer.parseInt(hunkMatcher.group(1));
                newLineNumber = Integer.parseInt(hunkMatcher.group(3));
                continue;
            }

            if (currentHunk != null) {
                DiffLine diffLine = new DiffLine();
                diffLine.content = line;

                if (line.startsWith("+")) {
                    diffLine.type = DiffLine.Type.ADDITION;
                    // -1 marks a line that has no number on that side. Rendering prints a blank
                    // gutter for it, and calculateMaxLineNumber ignores it.
                    diffLine.oldLineNumber = -1;
                    diffLine.newLineNumber = newLineNumber++;
                } else if (line.startsWith("-")) {
                    diffLine.type = DiffLine.Type.DELETION;
                    diffLine.oldLineNumber = oldLineNumber++;
                    diffLine.newLineNumber = -1;
                } else if (line.startsWith(" ") || line.isEmpty()) {
                    diffLine.type = DiffLine.Type.CONTEXT;
                    diffLine.oldLineNumber = oldLineNumber++;
                    diffLine.newLineNumber = newLineNumber++;
                } else {
                    // Any other line, such as "\ No newline at end of file", is dropped without
                    // advancing either counter.
                    continue;
                }

                currentHunk.lines.add(diffLine);
            }
        }

        // The last file and hunk are only added here, because no later header flushes them.
        if (currentFile != null) {
            if (currentHunk != null) {
                currentFile.hunks.add(currentHunk);
            }
            fileDiffs.add(currentFile);
        }

        return fileDiffs;
    }

    /**
     * Render a file diff with fence-based style processing and true-color backgrounds.
     *
     * <p>Added and deleted lines get a subtle green/red background; context lines
     * show a dimmed line number. Deletion/addition runs that only differ by fences
     * are shown as context lines.</p>
     */
    private String renderFileDiffWithFences(FileDiff fileDiff, Map<UUID, Marker> markerLookup) {
        StringBuilder result = new StringBuilder();

        int maxLineNumber = calculateMaxLineNumber(fileDiff);
        // The gutter is at least 3 wide. A maximum line number of 1234 gives width 4, so every
        // number is right-aligned to 4 columns.
        int lineNumWidth = Math.max(String.valueOf(maxLineNumber).length(), 3);

        // An absent path or "/dev/null" on the old side means a create. On the new side it means a
        // delete.
        boolean isNewFile = fileDiff.oldPath == null || "/dev/null".equals(fileDiff.oldPath);
        boolean isDeletedFile = fileDiff.newPath == null || "/dev/null".equals(fileDiff.newPath);

        String operation;
        if (isNewFile) {
            operation = "Create";
        } else if (isDeletedFile) {
            operation = "Delete";
        } else {
            operation = "Update";
        }

        String filePath;
        // Deleted files are labeled with their old path, since the new side is "/dev/null".
        if (isDeletedFile && fileDiff.oldPath != null) {
            filePath = fileDiff.oldPath;
        } else if (fileDiff.newPath != null && !"/dev/null".equals(fileDiff.newPath)) {
            filePath = fileDiff.newPath;
        } else {
            filePath = "unknown";
        }

        // File header: ● Update(filepath) or ● File(filepath) for search context
        result.append(Ansi.ansi().reset().toString());
        result.append(Icons.BULLET).append(" ");
        String headerOperation = showOperation ? operation : "File";
        result.append(headerOperation).append("(");
        result.append(Ansi.ansi().bold().a(filePath).reset().toString());
        result.append(")");
        result.append("\n");

        // For binary files, show a simple description instead of the binary patch content
        if (fileDiff.isBinary) {
            result.append(ModerneColors.Grey.highlight("  Binary file changed"));
            return result.toString();
        }

        int linesRendered = 0;
        int totalLines = countTotalLines(fileDiff);
        // Each marker is annotated once per file, right after the first line it appears on. Later
        // lines that carry the same marker only get styling.
        Set<UUID> renderedMarkers = new HashSet<>();

        boolean firstHunk = true;
        for (Hunk hunk : fileDiff.hunks) {
            if (linesRendered > maxLinesPerFile) {
                break;
            }

            if (!firstHunk) {
                result.append("\n");
            }
            firstHunk = false;

            List<DiffLine> lines = hunk.lines;
            // The loop runs while linesRendered <= maxLinesPerFile, so up to maxLinesPerFile + 1
            // lines print (51 with the default). Once a collapsed run starts, it prints whole
            // without checking the limit.
            for (int i = 0; i < lines.size() && linesRendered <= maxLinesPerFile; i++) {
                DiffLine line = lines.get(i);

                if (line.type == DiffLine.Type.DELETION) {
                    int j = i;
                    List<DiffLine> deletions = new ArrayList<>();
                    while (j < lines.size() && lines.get(j).type == DiffLine.Type.DELETION) {
                        deletions.add(lines.get(j));
                        j++;
                    }

                    List<DiffLine> additions = new ArrayList<>();
                    while (j < lines.size() && lines.get(j).type == DiffLine.Type.ADDITION) {
                        additions.add(lines.get(j));
                        j++;
                    }

                    // A run of deletions is collapsed only when the run of additions right after
                    // it has the same length. Each deletion is then compared with the addition at
                    // the same position, with fences stripped. If any pair differs, the whole run
                    // falls through and renders line by line.
                    if (deletions.size() == additions.size() && !deletions.isEmpty()) {
                        // Compare fence-stripped content so lines that only differ
                        // by marker fences are rendered as unchanged context.
                        boolean allMatch = true;
                        for (int k = 0; k < deletions.size(); k++) {
                            String deletionContent = stripFences(deletions.get(k).content.substring(1));
                            String additionContent = stripFences(additions.get(k).content.substring(1));
                            if (!deletionContent.equals(additionContent)) {
                                allMatch = false;
                                break;
                            }
                        }

                        if (allMatch) {
                            for (int k = 0; k < deletions.size(); k++) {
                                DiffLine deletion = deletions.get(k);
                                DiffLine addition = additions.get(k);

                                // Use a context-like line showing the new (fenced) content,
                                // keeping the old and new line numbers
                                DiffLine contextLine = new DiffLine();
                                contextLine.type = DiffLine.Type.CONTEXT;
                                // The addition's text is kept, so its fences still drive the
                                // styling. The old line number comes from the deletion, and
                                // renderLineWithFences shows only the new one.
                                contextLine.content = " " + addition.content.substring(1);
                                contextLine.newLineNumber = addition.newLineNumber;
                                contextLine.oldLineNumber = deletion.oldLineNumber;

                                RenderedLine rendered = renderLineWithFences(contextLine, lineNumWidth, markerLookup);
                                result.append(rendered.content);
                                result.append("\n");

                                for (Marker marker : rendered.markersOnLine) {
                                    if (!renderedMarkers.contains(marker.getId())) {
                                        result.append(renderMarkerAnnotation(marker, lineNumWidth));
                                        renderedMarkers.add(marker.getId());
                                    }
                                }
                                linesRendered++;
                            }
                            // Setting i to j - 1 lets the loop increment land on the first line
                            // after the collapsed run.
                            i = j - 1;
                            continue;
                        }
                    }
                }

                RenderedLine rendered = renderLineWithFences(line, lineNumWidth, markerLookup);
                result.append(rendered.content);
                result.append("\n");

                for (Marker marker : rendered.markersOnLine) {
                    if (!renderedMarkers.contains(marker.getId())) {
                        result.append(renderMarkerAnnotation(marker, lineNumWidth));
                        renderedMarkers.add(marker.getId());
                    }
                }
                linesRendered++;
            }
        }

        // The footer prints only when the limit was reached and the diff has more lines than the
        // limit. totalLines counts raw diff lines, so a collapsed pair counts as two there but as
        // one in linesRendered. For example, 120 total and 51 rendered shows "69 more lines".
        if (linesRendered >= maxLinesPerFile && totalLines > maxLinesPerFile) {
            result.append("    ");
            result.append(ModerneColors.Grey.highlight(String.format("... (%d more lines)", totalLines - linesRendered)));
            result.append("\n");
        }

        return result.toString();
    }

    private RenderedLine renderLineWithFences(DiffLine line, int lineNumWidth,
                                              Map<UUID, Marker> markerLookup) {
        StringBuilder result = new StringBuilder();
        List<Marker> markersFound = new ArrayList<>();

        String content = line.content;
        // An empty line, which the parser accepts as context, has no prefix to strip.
        String displayContent = !content.isEmpty() ? content.substring(1) : "";
        // Tabs are expanded before fences are removed, so any fence text before a tab counts
        // toward its column.
        displayContent = expandTabs(displayContent, TAB_WIDTH);

        // Process fence markers: style content based on the matched marker type.
        String styledContent = applyFenceStyleByMarkerType(
                displayContent, markerLookup, markersFound);

        switch (line.type) {
            case ADDITION -> {
                String lineNumStr = line.newLineNumber >= 0 ? String.valueOf(line.newLineNumber) : "";
                result.append("    ");
                result.append(lineIndicator(ModerneColors.Green, String.format("%" + lineNumWidth + "s", lineNumStr) + " + "));
                result.append(subtleBackground(ModerneColors.Green, styledContent));
            }
            case DELETION -> {
                String lineNumStr = line.oldLineNumber >= 0 ? String.valueOf(line.oldLineNumber) : "";
                result.append("    ");
                result.append(lineIndicator(ModerneColors.Red, String.format("%" + lineNumWidth + "s", lineNumStr) + " - "));
                result.append(subtleBackground(ModerneColors.Red, styledContent));
            }
            default -> {
                // Context lines only dim the line number.
                String lineNumStr = line.newLineNumber >= 0 ? String.valueOf(line.newLineNumber) : "";
                result.append("    ");
                result.append(ModerneColors.Grey.highlight(String.format("%" + lineNumWidth + "s", lineNumStr)));
                result.append("   ");
                result.append(styledContent);
            }
        }

        return new RenderedLine(result.toString(), markersFound);
    }

    /**
     * Process marker fences in the given text, styling content between matched
     * fence pairs based on the actual marker type resolved from the map.
     *
     * <p>Uses a marker stack: a fence opens its marker, and the next fence with the
     * same UUID closes it again. Text is styled by the most recently opened marker.
     * Markers missing from the map are styled as search results.</p>
     *
     * @param content       the content to process (with diff prefix already stripped)
     * @param markerLookup  map from marker UUID to actual marker objects
     * @param markersFound  if non-null, resolved markers are appended here (for annotation rendering)
     * @return the styled content with fence markers stripped
     */
    private String applyFenceStyleByMarkerType(String content, Map<UUID, Marker> markerLookup,
                                               @Nullable List<Marker> markersFound) {
        // This fast path skips the regex for lines that contain no "{{".
        if (content.indexOf("{{") < 0) {
            return content;
        }

        Matcher matcher = ORPHAN_FENCE_PATTERN.matcher(content);
        StringBuilder result = new StringBuilder();
        Deque<Marker> openMarkers = new ArrayDeque<>();
        int lastEnd = 0;

        while (matcher.find()) {
            // Text before each fence is styled by the most recently opened marker that is still
            // open. When nothing is open, peekLast returns null and the text is appended plain.
            appendStyled(result, content.substring(lastEnd, matcher.start()), openMarkers.peekLast());
            lastEnd = matcher.end();

            UUID uuid;
            try {
                // The offsets 2 and 2 drop the "{{" and "}}". The pattern also accepts
                // hex-and-hyphen runs that are not UUIDs, such as "{{--}}". Those are skipped, but
                // lastEnd has already moved past them, so their text is dropped from the output.
                uuid = UUID.fromString(content.substring(matcher.start() + 2, matcher.end() - 2));
            } catch (IllegalArgumentException e) {
                continue;
            }

            // A fence with the UUID of an open marker closes it.
            // Any other fence opens a new level.
            if (!openMarkers.removeIf(m -> uuid.equals(m.getId()))) {
                Marker marker = markerLookup.get(uuid);
                // A UUID missing from the lookup gets a placeholder SearchResult, so it is shown
                // in inverse video. It is not added to markersFound, so no annotation is printed
                // for it.
                openMarkers.addLast(marker != null ? marker : new SearchResult(uuid, null));
                if (marker != null && markersFound != null) {
                    markersFound.add(marker);
                }
            }
        }

        appendStyled(result, content.substring(lastEnd), openMarkers.peekLast());
        return result.toString();
    }

    private void appendStyled(StringBuilder out, String text, @Nullable Marker top) {
        if (text.isEmpty()) {
            return;
        }
        if (top == null) {
            out.append(text);
        } else {
            out.append(styleByMarker(text, top));
        }
    }

    /**
     * Apply style to content based on the marker type.
     */
    private String styleByMarker(String content, Marker marker) {
        if (marker instanceof SearchResult) {
            return searchHighlight(content);
        }
        if (marker instanceof Markup.Error) {
            return Ansi.ansi().bold().a(Ansi.Attribute.UNDERLINE)
                    .fgRgb(ModerneColors.Red.getR(), ModerneColors.Red.getG(), ModerneColors.Red.getB())
                    .a(content).reset().toString();
        }
        if (marker instanceof Markup.Warn) {
            return Ansi.ansi().bold().a(Ansi.Attribute.UNDERLINE)
                    .fgRgb(ModerneColors.Yellow.getR(), ModerneColors.Yellow.getG(), ModerneColors.Yellow.getB())
                    .a(content).reset().toString();
        }
        if (marker instanceof Markup.Info) {
            return Ansi.ansi().bold().a(Ansi.Attribute.UNDERLINE)
                    .fgRgb(ModerneColors.Blue.getR(), ModerneColors.Blue.getG(), ModerneColors.Blue.getB())
                    .a(content).reset().toString();
        }
        if (marker instanceof Markup.Debug) {
            return ModerneColors.Grey.highlight(content);
        }
        // Unknown marker subtype — pass through without styling
        return content;
    }

    /**
     * Render a marker annotation on a fixed-width muted background bar.
     * Uses marker type-specific icons: SearchResult=Icons.INFO_NO_COLOR, Error=⛔, Warn=⚠️, Info=ℹ️, Debug=🐛
     */
    private String renderMarkerAnnotation(Marker marker, int lineNumWidth) {
        StringBuilder result = new StringBuilder();
        // Without true color the bar falls back to faint text, with no background.
        boolean trueColor = RichTerminalDetector.isTrueColorSupported();

        String annotationStart;
        if (trueColor) {
            // Subtle muted background
            if (RichTerminalDetector.isLightBackground()) {
                // Light bg: slightly darker than terminal background
                annotationStart = Ansi.ansi().bgRgb(230, 230, 235).fgRgb(120, 120, 120).toString();
            } else {
                // Dark bg: slightly lighter than terminal background
                annotationStart = Ansi.ansi().bgRgb(30, 30, 35).fgRgb(100, 100, 100).toString();
            }
        } else {
            annotationStart = Ansi.ansi().a(Ansi.Attribute.INTENSITY_FAINT).toString();
        }
        String resetAll = Ansi.ansi().reset().toString();

        // Get icon and message based on marker type
        String icon;
        String message;
        String detail = null;

        if (marker instanceof SearchResult) {
            SearchResult sr = (SearchResult) marker;
            icon = Icons.INFO_NO_COLOR;
            message = sr.getDescription() != null ? sr.getDescription() : "";
        } else if (marker instanceof Markup.Error) {
            Markup.Error err = (Markup.Error) marker;
            icon = "\u26d4";  // Error icon
            message = err.getMessage();
            detail = err.getDetail();
        } else if (marker instanceof Markup.Warn) {
            Markup.Warn warn = (Markup.Warn) marker;
            icon = "\u26a0\ufe0f";  // Warning icon
            message = warn.getMessage();
            detail = warn.getDetail();
        } else if (marker instanceof Markup.Info) {
            Markup.Info info = (Markup.Info) marker;
            icon = "\u2139\ufe0f";
            message = info.getMessage();
            detail = info.getDetail();
        } else if (marker instanceof Markup.Debug) {
            Markup.Debug debug = (Markup.Debug) marker;
            icon = "\ud83d\udc1b";
            message = debug.getMessage();
            detail = debug.getDetail();
        } else {
            // Unknown marker type - skip rendering
            return "";
        }

        // A marker with no message and no detail prints nothing. For example, a SearchResult with
        // a null description resolves to an empty message and has no detail.
        if ((message == null || message.isEmpty()) && (detail == null || detail.isEmpty())) {
            return "";
        }

        // Fixed width for consistent background bar
        final int ANNOTATION_WIDTH = 80;

        // Annotation starts on a new line
        result.append("\n");

        // Primary message with word wrapping; continuation lines are indented by 2 spaces
        if (message != null && !message.isEmpty()) {
            String iconPrefix = icon + " ";
            // Widths are measured in UTF-16 chars, not terminal columns. A two-char icon plus a
            // space leaves 77 chars for the first line, and padRight counts the same way.
            int firstLineMaxWidth = ANNOTATION_WIDTH - iconPrefix.length();
            List<String> wrappedLines = wrapText(message, firstLineMaxWidth);
            for (int i = 0; i < wrappedLines.size(); i++) {
                result.append(annotationStart);
                String lineContent;
                if (i == 0) {
                    lineContent = iconPrefix + wrappedLines.get(i);
                } else {
                    lineContent = "  " + wrappedLines.get(i);
                }
                result.append(padRight(lineContent, ANNOTATION_WIDTH));
                result.append(resetAll).append("\n");
            }
        }

        // Detail (subordinate to main message) - indented with 2 spaces, each on its own line
        if (detail != null && !detail.isEmpty()) {
            // Detail lines wrap at 76 chars and get a 2-space indent, so each is at most 78 chars
            // before padding to 80. Each newline-separated part of the detail wraps on its own.
            int detailMaxWidth = ANNOTATION_WIDTH - 4;
            // Split by newlines and wrap each line
            String[] detailLines = detail.split("\n");
            for (String detailLine : detailLines) {
                List<String> wrappedLines = wrapText(detailLine, detailMaxWidth);
                for (int i = 0; i < wrappedLines.size(); i++) {
                    result.append(annotationStart);
                    String lineContent = "  " + wrappedLines.get(i);
                    result.append(padRight(lineContent, ANNOTATION_WIDTH));
                    result.append(resetAll).append("\n");
                }
            }
        }

        // The blank line after the bar separates the annotation from the next diff line.
        result.append("\n");

        return result.toString();
    }

    /**
     * Wraps text to fit within the given maximum width, breaking on word boundaries.
     *
     * @param text     The text to wrap (may contain spaces)
     * @param maxWidth Maximum width per line
     * @return List of wrapped lines
     */
    private static List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Null or empty text, or a non-positive width, returns one line so callers always print at
        // least one bar.
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            lines.add(text != null ? text : "");
            return lines;
        }

        // Leading whitespace yields an empty first word, which the isEmpty check below skips. Runs
        // of whitespace collapse to a single space.
        String[] words = text.split("\\s+");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // If a single word is longer than maxWidth, we need to break it
            while (word.length() > maxWidth) {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder();
                }
                lines.add(word.substring(0, maxWidth));
                word = word.substring(maxWidth);
            }

            if (word.isEmpty()) {
                continue;
            }

            if (currentLine.length() == 0) {
                currentLine.append(word);
            } else if (currentLine.length() + 1 + word.length() <= maxWidth) {
                currentLine.append(" ").append(word);
            } else {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            }
        }

        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        // The result is never empty, so every wrapped message produces at least one line.
        return lines.isEmpty() ? Collections.singletonList("") : lines;
    }

    private int calculateMaxLineNumber(FileDiff fileDiff) {
        int max = 0;
        for (Hunk hunk : fileDiff.hunks) {
            for (DiffLine line : hunk.lines) {
                // -1 sentinels never win against the starting value of 0.
                max = Math.max(max, Math.max(line.oldLineNumber, line.newLineNumber));
            }
        }
        return max;
    }

    private int countTotalLines(FileDiff fileDiff) {
        int count = 0;
        for (Hunk hunk : fileDiff.hunks) {
            count += hunk.lines.size();
        }
        return count;
    }

    /**
     * Render a line number + change indicator in the given foreground color on
     * the subtle tinted background of that color.
     */
    private static String lineIndicator(ModerneColors color, String text) {
        if (RichTerminalDetector.isTrueColorSupported()) {
            int[] bg = subtleBgRgb(color);
            return Ansi.ansi()
                    .fgRgb(color.getR(), color.getG(), color.getB())
                    .bgRgb(bg[0], bg[1], bg[2])
                    .a(text)
                    .reset()
                    .toString();
        }
        // Without true color, a 256-color background index is chosen to suit a light or dark
        // terminal.
        int bgIndex = RichTerminalDetector.isLightBackground() ? color.getLightIndex() : color.getDarkIndex();
        return Ansi.ansi().fg(color.getIndex()).bg(bgIndex).a(text).reset().toString();
    }

    /**
     * Render content with a subtle color-tinted background (PR-diff style).
     * The background is derived from the color at 25% intensity.
     */
    private static String subtleBackground(ModerneColors color, String text) {
        if (RichTerminalDetector.isTrueColorSupported()) {
            int[] bg = subtleBgRgb(color);
            return Ansi.ansi()
                    .bgRgb(bg[0], bg[1], bg[2])
                    .a(text)
                    .reset()
                    .toString();
        }
        int bgIndex = RichTerminalDetector.isLightBackground() ? color.getLightIndex() : color.getDarkIndex();
        return Ansi.ansi().bg(bgIndex).a(text).reset().toString();
    }

    /**
     * Compute the RGB components for a subtle (25%) version of the given color.
     * On light backgrounds the tint is blended toward white; on dark backgrounds
     * it is scaled toward black.
     */
    private static int[] subtleBgRgb(ModerneColors color) {
        // Integer division rounds the tint down. On a light terminal a component of 200 gives 255
        // - 55 / 4 = 242. On a dark one it gives 200 / 4 = 50.
        if (RichTerminalDetector.isLightBackground()) {
            // Blend toward white: bg = 255 - (255 - component) * 0.25
            return new int[]{
                    255 - (255 - color.getR()) / 4,
                    255 - (255 - color.getG()) / 4,
                    255 - (255 - color.getB()) / 4
            };
        }
        // Scale toward black: bg = component * 0.25
        return new int[]{
                color.getR() / 4,
                color.getG() / 4,
                color.getB() / 4
        };
    }

    /**
     * Expand tab characters to spaces so that diff content with tabs aligns correctly.
     * Tabs are expanded to the next multiple of {@code tabWidth} columns.
     */
    private static String expandTabs(String text, int tabWidth) {
        if (text.indexOf('\t') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        int col = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\t') {
                // A tab advances to the next multiple of tabWidth. From column 5 with width 4 it
                // adds 3 spaces, reaching column 8.
                int spaces = tabWidth - (col % tabWidth);
                for (int j = 0; j < spaces; j++) {
                    sb.append(' ');
                }
                col += spaces;
            } else {
                sb.append(c);
                col++;
            }
        }
        return sb.toString();
    }

    private static String repeatSpace(int n) {
        char[] spaces = new char[n];
        Arrays.fill(spaces, ' ');
        return new String(spaces);
    }

    private static String padRight(String text, int width) {
        // Text at or past the width is returned as is, never truncated.
        if (text.length() >= width) {
            return text;
        }
        return text + repeatSpace(width - text.length());
    }

    private static String stripFences(String content) {
        // Every fence match is removed, including ones that are not valid UUIDs, so the comparison
        // ignores them all.
        return ORPHAN_FENCE_PATTERN.matcher(content).replaceAll("");
    }

    /**
     * Apply search highlight style (inverse video).
     * Uses ANSI inverse (swap foreground/background) which adapts to both
     * light and dark terminal themes without needing explicit color detection.
     */
    private static String searchHighlight(String text) {
        return Ansi.ansi()
                .a(Ansi.Attribute.NEGATIVE_ON)
                .a(text)
                .reset()
                .toString();
    }

    /**
     * Rendered line with any markers found on it.
     */
    private static class RenderedLine {
        /**
         * markersOnLine holds only markers resolved from the lookup, in the order they open. The
         * same marker can appear twice if it opens twice on one line.
         */
        final String content;
        final List<Marker> markersOnLine;

        RenderedLine(String content, List<Marker> markersOnLine) {
            this.content = content;
            this.markersOnLine = markersOnLine;
        }
    }

    // === Inner classes for parsing ===

    static class FileDiff {
        /**
         * Both paths stay null until a header or "---"/"+++" line sets them, and null is read the
         * same as "/dev/null".
         */
        @Nullable
        String oldPath;
        @Nullable
        String newPath;
        boolean isBinary = false;
        List<Hunk> hunks = new ArrayList<>();
    }

    static class Hunk {
        String header = "";
        List<DiffLine> lines = new ArrayList<>();
    }

    static class DiffLine {
        Type type = Type.CONTEXT;
        String content = "";
        /**
         * -1 means the line has no number on that side.
         */
        int oldLineNumber = -1;
        int newLineNumber = -1;

        enum Type {
            CONTEXT,
            ADDITION,
            DELETION
        }
    }
}

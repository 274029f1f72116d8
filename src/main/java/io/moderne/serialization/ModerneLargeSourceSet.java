/*
 * Serves original source trees from an LST directory and stores recipe edits as paged files in a
 * run directory. generate and edit each fill two in-memory StoredPages, one for results whose
 * after tree has errors and one for the rest. A full page is written as a ".map" edit list plus a
 * ".lst" file of after trees, and its edit count is recorded in the EditIndex. edit walks the
 * source iterator and merges the edits stored for the current yield index with new results of the
 * map function. It can stop at a yield limit and resume on the next call, using
 * lastYieldedSourceIndex and sources.count. Changesets are built lazily for each filter and cached
 * until the next edit or cycle.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.serialization.buffer.SourceFileBuffer;
import io.moderne.serialization.buffer.SourceFileIterator;
import io.moderne.serialization.postprocess.TypeDeepCopier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.Changeset;
import org.dorlerio.LargeSourceSet;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.xml.tree.Xml;

/**
 * A {@link LargeSourceSet} that streams edit results to disk, and provides an efficient paged view over these files.
 */
public class ModerneLargeSourceSet implements LargeSourceSet {

    /**
     * This is the number of after sources a page holds before it is flushed to disk. The value is
     * also handed to SourceFileBuffer.
     */
    public static final int DEFAULT_SEGMENT_SIZE = 200;
    public static final int DEFAULT_MAX_STRING_LENGTH = Integer.MAX_VALUE;

    /**
     * Built for the LST format version read from scm.properties. Its mapper writes edit lists, and
     * write stores after trees.
     */
    final TreeSerializer serializer;
    /**
     * Buffer over the original LST files. Each cycle's iterator and getBefore read from it.
     */
    final SourceFileBuffer editIndex;
    private final Path recipeRunDirectory;
    final int prefetch;
    private final int segmentSize;
    /**
     * Glob patterns; each is matched against "./" plus the normalized source path, and a match
     * skips the file in edit.
     */
    private final @Nullable List<String> excludedFiles;
    /**
     * When set, and the caller passes a hasMore flag, this caps how many source files one edit
     * call visits.
     */
    private final @Nullable Integer sourceFileYieldLimit;
    /**
     * Holds the last non-null Maven settings seen on a document's MavenResolutionResult. They are
     * copied onto later documents whose result has no settings.
     */
    private @Nullable MavenSettings mavenSettings;


    private static final Counter mavenSettingsRepaired = Metrics.counter("moderne.ast.maven.settings.repaired");

    /**
     * The index list of error edit files.
     */
    @Nullable List<File> errorFiles;

    /**
     * The index list of edit files.
     */
    @Nullable List<File> editFiles;

    /**
     * The recipe stack set by {@link #setRecipe(List)}.
     */
    @Nullable
    private List<Recipe> recipeStack;

    /**
     * Equals sourceFileCount at the end of the previous edit call. Stored edits are looked up by
     * this index, and new file names end with it.
     */
    private Integer lastYieldedSourceIndex;

    /**
     * The file holding the number of visited source files.
     */
    private final Path sourceCountFile;
    /**
     * Persisted as result.index.map in the run directory. writePage records each file's edit count
     * here, and edit queries it for files by yield index.
     */
    final EditIndex resultIndex;
    /**
     * Counts sources handed to map in this cycle, after exclusions and duplicates are skipped. It
     * drives the yield limit and is written to sources.count.
     */
    private int sourceFileCount;

    /**
     * Set to null by afterCycle and rebuilt by resetState; edit needs it to be non-null.
     */
    @Nullable
    private SourceFileIterator sourceFileIterator;
    /**
     * All the changesets that have been created.
     */
    private final Map<ChangesetFilter, PagedChangeset> changesets = Collections.synchronizedMap(new LruCache());

    /**
     * The edit timer is stopped in a finally block, so calls that fail are timed too.
     */
    private static final Timer editTimer = Timer.builder("moderne.lss.edit")
            .register(Metrics.globalRegistry);

    private static final Timer generateTimer = Timer.builder("moderne.lss.generate")
            .register(Metrics.globalRegistry);

    static final Counter editIndexOffCounter = Metrics.counter("moderne.lss.edits.page.index.off");
    static final Timer loadEditPageTimer = Timer.builder("moderne.lss.load.edit.page")
            .register(Metrics.globalRegistry);

    /**
     * Prefetch is 0 and there is no yield limit here, so edit never stops early.
     */
    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Path recipeRunDirectory,
            @Nullable List<String> excludedFiles) {
        this(classLoader, lstDirectory, recipeRunDirectory, 0, excludedFiles, DEFAULT_SEGMENT_SIZE, null);
        this.lastYieldedSourceIndex = 0;
    }

    /**
     * Construction reads the format version, indexes the LST and style files, and opens the result
     * index. It then collects ".map" files and the source count left in the run directory, so a
     * new instance resumes stored work.
     */
    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Path recipeRunDirectory, int prefetch,
            @Nullable List<String> excludedFiles, int segmentSize, @Nullable Integer sourceFileYieldLimit) {
        this.prefetch = prefetch;
        this.segmentSize = segmentSize;
        this.sourceFileYieldLimit = sourceFileYieldLimit;

        this.excludedFiles = excludedFiles;
        LstFormatVersion lstFormatVersion = readLstFormatVersion(lstDirectory);

        this.serializer = TreeSerializer.builder().classLoader(classLoader).lstVersion(lstFormatVersion).build();
        this.recipeRunDirectory = recipeRunDirectory;

        // Groups each path by its parent directory relative to lstDirectory; for example,
        // lstDirectory/a/b/x.lst goes under the key "a/b".
        Collector<Path, ?, Map<String, List<Path>>> collector = Collectors.groupingBy(lstPath -> lstDirectory.relativize(lstPath.resolve("..").normalize()).toString());

        // Two walks are needed because each stream can be consumed only once. Sorting keeps each
        // group's paths in path order.
        try (Stream<Path> stream = Files.walk(lstDirectory); Stream<Path> leaseStream = Files.walk(lstDirectory)) {
            Map<String, List<Path>> ast = stream
                    .filter(path -> path.toString().endsWith(".lst") || path.toString().endsWith(".ast"))
                    .sorted()
                    .collect(collector);
            Map<String, List<Path>> leases = leaseStream
                    .filter(path -> path.toString().endsWith(".styles"))
                    .sorted()
                    .collect(collector);
            // A deeper nesting limit and unbounded string length let large, deeply nested trees
            // parse past Jackson's default read limits.
            StreamReadConstraints constraints = StreamReadConstraints.builder()
                    .maxNestingDepth(2000)
                    .maxStringLength(Integer.MAX_VALUE)
                    .build();

            this.editIndex = new SourceFileBuffer(ast, leases, lstPath -> true, constraints, StreamWriteConstraints.defaults(), new LstMetadata(lstFormatVersion), segmentSize);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.resultIndex = new EditIndex(recipeRunDirectory.resolve("result.index.map"), (byte) 0);
        this.sourceFileIterator = editIndex.iterator(true);

        // pick up edit files and error files left in the run directory, sorted by name

        File[] leftoverErrors = this.recipeRunDirectory.toFile()
                .listFiles(file -> file.getName().endsWith(".map") && file.getName().startsWith(StoredFileType.ERROR.getPrefix()));
        // listFiles returns null when the directory cannot be listed, which leaves the list null.
        // Only ".map" files are collected; their ".lst" siblings are found by name when they are
        // deleted.
        if (leftoverErrors != null && leftoverErrors.length > 0) {
            errorFiles = new ArrayList<>(leftoverErrors.length);
            Collections.addAll(this.errorFiles, leftoverErrors);
            this.errorFiles.sort(Comparator.comparing(File::getName));
        }

        File[] leftoverEdits = this.recipeRunDirectory.toFile()
                .listFiles(file -> file.getName().endsWith(".map") && file.getName().startsWith(StoredFileType.EDIT.getPrefix()));
        if (leftoverEdits != null && leftoverEdits.length > 0) {
            editFiles = new ArrayList<>(leftoverEdits.length);
            Collections.addAll(this.editFiles, leftoverEdits);
            this.editFiles.sort(Comparator.comparing(File::getName));
        }

        // read sources.count
        sourceCountFile = recipeRunDirectory.resolve("sources.count");
        // If the file is absent, the count stays 0. Its text is parsed as a decimal int.
        if (Files.exists(sourceCountFile)) {
            try {
                this.sourceFileCount = Integer.parseInt(new String(Files.readAllBytes(sourceCountFile)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        this.lastYieldedSourceIndex = 0;
    }

    /**
     * Falls back to V1 when scm.properties or its lstFormatVersion key is missing, or when reading
     * or parsing fails. The value is trimmed before it is converted.
     */
    private static LstFormatVersion readLstFormatVersion(Path lstDirectory) {
        try {
            Path scmPropertiesFile = lstDirectory.resolve("scm.properties");
            LstFormatVersion lstFormatVersion;
            if (Files.exists(scmPropertiesFile)) {
                Properties props = new Properties();
                try (BufferedReader reader = Files.newBufferedReader(scmPropertiesFile)) {
                    props.load(reader);
                    lstFormatVersion = Optional.ofNullable(props.get("lstFormatVersion"))
                            .map(Object::toString)
                            .map(String::trim)
                            .map(LstFormatVersion::fromString)
                            .orElse(LstFormatVersion.V1);
                }
            } else {
                lstFormatVersion = LstFormatVersion.V1;
            }
            return lstFormatVersion;
        } catch (IOException | NumberFormatException e) {
            return LstFormatVersion.V1;
        }
    }

    /**
     * Extracts the LST files from the given JAR file to the given directory.
     *
     * @param lstJarFiles  The LST JAR files to extract
     * @param lstDirectory The directory to extract the LST files to
     * @throws IOException If an I/O error occurs
     */
    public static void extract(List<File> lstJarFiles, File lstDirectory, @Nullable Long totalWeight,
            OpenOption... openOptions) throws IOException {
        LstJarExtractor.extractToDirectory(lstJarFiles, lstDirectory, totalWeight, openOptions);
    }

    @Override
    public void setRecipe(List<Recipe> recipeStack) {
        // The stack is attached, as a one-element list, to each Delete edit created in edit.
        this.recipeStack = recipeStack;
    }

    @Override
    public void beforeCycle() {
        // Cached changesets were built from the previous cycle's edits, so they are dropped before
        // state is reset.
        changesets.clear();
        resetState();
    }

    private void resetState() {
        // Restarts iteration from the first source. Stored edit files and the result index are
        // kept.
        sourceFileIterator = editIndex.iterator(true);
        sourceFileCount = 0;
        lastYieldedSourceIndex = 0;
    }

    @Override
    public ModerneLargeSourceSet generate(@Nullable Collection<? extends SourceFile> sourceFiles) {
        // Resetting first means the next edit starts again from the first source, and it also
        // happens when there is nothing to generate.
        resetState();
        if (sourceFiles == null || sourceFiles.isEmpty()) {
            return this;
        }

        Timer.Sample sample = Timer.start();

        // build up an errorEditPage and a validEditPage of edits
        StoredPage errorEditPage = new StoredPage();
        StoredPage validEditPage = new StoredPage();

        // make sure the edit file lists exist
        if (errorFiles == null) {
            errorFiles = new ArrayList<>();
        }
        if (editFiles == null) {
            editFiles = new ArrayList<>();
        }

        // Generated pages go into the instance lists directly, unlike edit, which collects new
        // files in local lists first.
        for (SourceFile file : sourceFiles) {
            final boolean hasErrors = hasErrors(file);

            // add edit with no before entry (interpreted as a create)
            final StoredPage editPage = hasErrors ? errorEditPage : validEditPage;
            final ModerneLargeSourceSet$Edit edit = new GeneratedEdit(file.getSourcePath().toString(), -1);
            editPage.addEdit(mapEdit(edit), file);
            // Yield index 0 gives file names ending in "-0.map", the suffix that the first edit
            // after resetState treats as consumed and deletes.
            flushPageIfFull(editPage, hasErrors ? errorFiles : editFiles, StoredFileType.generatedFor(hasErrors), 0);
        }

        // Partly filled pages are written here; writePage skips a page that has no edits.
        writePage(errorEditPage, errorFiles, StoredFileType.GENERATE_ERROR, 0);
        writePage(validEditPage, editFiles, StoredFileType.GENERATE_EDIT, 0);
        resultIndex.save();

        sample.stop(generateTimer);

        return this;
    }

    @Override
    public ModerneLargeSourceSet edit(UnaryOperator<SourceFile> map) {
        // Without a hasMore flag, the yield limit is never applied.
        return edit(map, null);
    }

    /**
     * Stored edits for the current yield index are read as two ordered streams, error and valid.
     * Only the head of each stream is compared with the current source, so the stored edits must
     * follow the iterator's source order. Leading GeneratedEdits are replayed through map before
     * any source is visited.
     */
    public ModerneLargeSourceSet edit(UnaryOperator<SourceFile> map, @Nullable AtomicBoolean hasMore) {
        Timer.Sample sample = Timer.start();
        // build up an errorEditPage and a validEditPage of edits
        StoredPage errorEditPage = new StoredPage();
        StoredPage validEditPage = new StoredPage();
        // These local lists shadow the fields and receive only files written in this call.
        // collectEditFiles merges them with the stored lists.
        List<File> errorFiles = new ArrayList<>();
        List<File> editFiles = new ArrayList<>();
        // A later source whose path was already seen in this call is skipped and not counted.
        Set<Path> visitedPaths = new HashSet<>();
        try {
            PageEditIterator curErrorIter = new PageEditIterator(this, this.resultIndex.errorFiles(lastYieldedSourceIndex));
            ModerneLargeSourceSet$Edit curErrorEdit = drainEdits(map, curErrorIter, errorEditPage, errorFiles, true, lastYieldedSourceIndex);
            PageEditIterator curEditIter = new PageEditIterator(this, this.resultIndex.editFiles(lastYieldedSourceIndex));
            ModerneLargeSourceSet$Edit curEdit = drainEdits(map, curEditIter, validEditPage, editFiles, false, lastYieldedSourceIndex);

            nextFile:
            while (Objects.requireNonNull(sourceFileIterator).hasNext()) {
                if (sourceFileYieldLimit != null && hasMore != null) {
                    // Example: with a segment size of 200 and a limit of 500, the buffer is 300.
                    // The loop stops after 301 files in this call if the iterator holds no
                    // buffered file, and always at 500. With a limit of 100, the buffer equals the
                    // limit.
                    int yieldBuffer = segmentSize >= sourceFileYieldLimit ? sourceFileYieldLimit : sourceFileYieldLimit - segmentSize;
                    int unyieldedFiles = sourceFileCount - lastYieldedSourceIndex;
                    boolean overflow = unyieldedFiles > yieldBuffer && !sourceFileIterator.hasBufferedFile();
                    if (overflow || unyieldedFiles >= sourceFileYieldLimit) {
                        // This tells the caller to call edit again. The iterator is not reset by
                        // edit, so the next call continues from here.
                        hasMore.set(true);
                        if (segmentSize <= sourceFileYieldLimit) {
                            editIndex.reset();
                        }
                        break;
                    }
                }
                SourceFile sourceFile = sourceFileIterator.nextFile();
                if (sourceFile == null) {
                    break;
                }
                if (excludedFiles != null && !excludedFiles.isEmpty()) {
                    Path testPath = Paths.get(".").resolve(sourceFile.getSourcePath().normalize());
                    for (String excludedFile : excludedFiles) {
                        PathMatcher matcher = testPath.getFileSystem().getPathMatcher("glob:" + excludedFile);
                        if (matcher.matches(testPath)) {
                            // An excluded file is not counted and gets no edit.
                            continue nextFile;
                        }
                    }
                }
                if (!visitedPaths.add(sourceFile.getSourcePath())) {
                    continue;
                }

                if (sourceFile instanceof Xml.Document) {
                    // restore Maven settings missing from this document's resolution result
                    Xml.Document document = (Xml.Document) sourceFile;
                    // Repair depends on iteration order. A document with empty settings is patched
                    // only if an earlier document carried settings. Documents without a resolution
                    // result pass through unchanged.
                    sourceFile = document
                            .getMarkers()
                            .findFirst(MavenResolutionResult.class)
                            .map(resolutionResult -> {
                                if (resolutionResult.getMavenSettings() != null) {
                                    mavenSettings = resolutionResult.getMavenSettings();
                                } else if (mavenSettings != null) {
                                    mavenSettingsRepaired.increment();
                                    return document.withMarkers(
                                            document.getMarkers().computeByType(resolutionResult,
                                                    (r1, r2) -> r1.withMavenSettings(mavenSettings)));
                                }

                                return document;
                            })
                            .orElse(document);
                }

                // The count is raised before map runs, so a file whose result is unchanged still
                // counts toward the yield limit.
                sourceFileCount++;

                final SourceFile after;
                // Matching compares the string form of the source path with the stored edit's
                // before path.
                final boolean editMatches = curEdit != null && sourceFile.getSourcePath().toString().equals(curEdit.getBeforePath());
                final boolean errorEditMatches = curErrorEdit != null && sourceFile.getSourcePath().toString().equals(curErrorEdit.getBeforePath());

                // With a stored edit, map runs on the stored after tree, so this cycle builds on
                // the earlier result. A stored deletion stays a deletion without calling map.
                if (editMatches || errorEditMatches) {
                    // There is a pre-baked edit in the page for this source file
                    ModerneLargeSourceSet$Edit edit = editMatches ? curEdit : curErrorEdit;
                    SourceFile editAfter = edit.getAfter();
                    if (editAfter == null) {
                        // Deletion
                        after = null;
                    } else {
                        after = map.apply(editAfter);
                    }
                } else {
                    // No pre-baked edit in the page for this source file, so we need to map it
                    after = map.apply(sourceFile);
                }

                // Deletions always go to the valid page, even when the matched edit came from the
                // error stream. The iterator's current group and index are recorded.
                if (after == null) {
                    // DELETE (pre-baked edit OR newly created deletion)
                    ModerneLargeSourceSet$Edit deleteEdit = new ModerneLargeSourceSet$Edit.Delete(sourceFile.getId(), sourceFile.getSourcePath().toString(), sourceFileIterator.getCurrentGroup(), sourceFileIterator.getCurrentIndex(), Collections.singletonList(recipeStack));
                    validEditPage.addEdit(mapEdit(deleteEdit), null);
                    flushPageIfFull(validEditPage, editFiles, StoredFileType.EDIT, lastYieldedSourceIndex);
                } else {

                    // Edits matched from the error files or with errors go to the error page
                    final boolean dueToError = errorEditMatches || hasErrors(after);

                    ModerneLargeSourceSet$Edit edit;
                    // Reference equality is the change test: if map returns the same instance, the
                    // file counts as unchanged.
                    if (after != sourceFile) {
                        String beforePath;
                        if (editMatches) {
                            beforePath = curEdit.getBeforePath();
                        } else if (errorEditMatches) {
                            beforePath = curErrorEdit.getBeforePath();
                        } else {
                            beforePath = sourceFile.getSourcePath().toString();
                        }
                        Result result = new Result(sourceFile, after);
                        String diff = result.diff(Paths.get(""), new DefaultMarkerPrinter());

                        // When the rendered diff is empty, no edit is recorded. The consumed
                        // stored edit is advanced here because continue skips the advance at the
                        // end of the loop.
                        if (diff.isEmpty()) {
                            // this block skips creating the UpdateEdit entries for records that are considered unchanged
                            if (editMatches) {
                                curEdit = curEditIter.hasNext() ? curEditIter.nextEdit() : null;
                            } else if (errorEditMatches) {
                                curErrorEdit = curErrorIter.hasNext() ? curErrorIter.nextEdit() : null;
                            }
                            continue;
                        } else {
                            // The last UpdateEdit argument is true when a PlainMarkerPrinter diff
                            // is empty even though the DefaultMarkerPrinter diff was not.
                            Result secondDiff = new Result(sourceFile, after);

                            edit = new UpdateEdit(
                                    sourceFile.getId(),
                                    beforePath, after.getSourcePath().toString(),
                                    validEditPage.getAfterSources().size(),
                                    sourceFileIterator.getCurrentGroup(), sourceFileIterator.getCurrentIndex(),
                                    secondDiff.diff(Paths.get(""), new PlainMarkerPrinter()).isEmpty());
                        }
                    } else if (editMatches) {
                        // The map function did not modify the tree, so append the original edit.
                        edit = curEdit;
                    } else if (errorEditMatches) {
                        // The file was errored -- still no change
                        edit = curErrorEdit;
                    } else {
                        // The file is unchanged and has no stored edit, so nothing is stored.
                        // Neither stream was consumed, so none needs advancing.
                        continue;
                    }

                    final StoredPage editPage = dueToError ? errorEditPage : validEditPage;
                    editPage.addEdit(mapEdit(edit), after);
                    flushPageIfFull(editPage, dueToError ? errorFiles : editFiles, StoredFileType.fileFor(dueToError), lastYieldedSourceIndex);
                }

                // After processing a file, if edits were consumed, read next edit.
                if (editMatches) {
                    // When both heads matched, only the valid stream advances, because that branch
                    // is checked first.
                    curEdit = curEditIter.hasNext() ? curEditIter.nextEdit() : null;
                } else if (errorEditMatches) {
                    curErrorEdit = curErrorIter.hasNext() ? curErrorIter.nextEdit() : null;
                }
            }
            // The field lists are replaced by the merged lists: files written in this call plus
            // stored files of other yield indexes.
            this.errorFiles = collectEditFiles(errorEditPage, errorFiles, this.errorFiles, true, lastYieldedSourceIndex);
            this.editFiles = collectEditFiles(validEditPage, editFiles, this.editFiles, false, lastYieldedSourceIndex);

            // update sources.count
            Files.write(sourceCountFile, Integer.toString(sourceFileCount).getBytes(StandardCharsets.UTF_8));
            resultIndex.save();
            // The next call reads stored edits for this index and names its new files with it.
            lastYieldedSourceIndex = sourceFileCount;

            // Changesets built before this call no longer match the stored edits.
            changesets.clear();

            return this;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            sample.stop(editTimer);
        }
    }

    /**
     * @param edit The edit to be mapped.
     * @return The edit to store into the LS. The purpose of this method is to allow subtypes to intercept an edit
     * before it is added to the page.
     */
    protected ModerneLargeSourceSet$Edit mapEdit(ModerneLargeSourceSet$Edit edit) {
        // Default is the identity. generate and the main edit loop pass edits through this hook,
        // but GeneratedEdits replayed by drainEdits are stored without it.
        return edit;
    }

    @Override
    public void afterCycle(boolean cycleComplete) {
        // edit fails on the null iterator until beforeCycle or generate rebuilds it. A complete
        // cycle builds and caches the unfiltered changeset.
        this.sourceFileIterator = null;
        if (cycleComplete) {
            getChangeset();
        }
    }

    public void clearCache() {
        this.editIndex.reset();
    }

    /**
     * Maps the leading {@link GeneratedEdit} entries of a {@link PageEditIterator} into the page and returns the
     * first other edit.
     */
    @Nullable
    private ModerneLargeSourceSet$Edit drainEdits(UnaryOperator<SourceFile> map, PageEditIterator iterator, StoredPage editPage,
            List<File> editFiles, boolean hasError, Integer yieldSourceIndex) {
        // Returns the first edit that is not a GeneratedEdit, or null when the stream runs out.
        // Each replayed GeneratedEdit is stored with map applied to its after tree, in a page of
        // the kind given by hasError.
        ModerneLargeSourceSet$Edit edit = iterator.hasNext() ? iterator.nextEdit() : null;
        while (edit instanceof GeneratedEdit) {
            editPage.addEdit(edit, map.apply(edit.getAfter()));
            flushPageIfFull(editPage, editFiles, StoredFileType.fileFor(hasError), yieldSourceIndex);
            edit = iterator.hasNext() ? iterator.nextEdit() : null;
        }
        return edit;
    }

    private List<File> collectEditFiles(StoredPage editPage, List<File> inProgressEdits, @Nullable List<File> storedEdits,
            boolean isErrors, Integer yieldSourceIndex) {
        // The last partial page is flushed first, so its file also lands in inProgressEdits.
        writePage(editPage, inProgressEdits, StoredFileType.fileFor(isErrors), yieldSourceIndex);

        // stored edit files of the current yield index have been consumed and are deleted, the rest are kept
        if (storedEdits != null) {
            for (File file : storedEdits) {
                // Example: with a yield index of 200, a file named like "<prefix>123-200.map" was
                // consumed in this call. It and its ".lst" sibling are deleted and removed from
                // the result index.
                String suffix = "-" + yieldSourceIndex + ".map";
                if (file.getPath().endsWith(suffix)) {
                    File lstFile = file.toPath().resolveSibling(file.getName().replace(".map", ".lst")).toFile();
                    if (!file.delete() || !lstFile.delete()) {
                        throw new RuntimeException("Unable to delete edit file " + file);
                    }
                    resultIndex.removeFile(file);
                } else {
                    inProgressEdits.add(file);
                }
            }
        }

        // Names start with the type prefix, so the sort keeps files of the same type together.
        inProgressEdits.sort(Comparator.comparing(File::getName));
        return inProgressEdits;
    }

    /**
     * The flag is set by ErrorDetectingVisitor while it walks the whole tree.
     */
    private boolean hasErrors(SourceFile file2) {
        AtomicBoolean result = new AtomicBoolean(false);
        new ErrorDetectingVisitor(result).visit(file2, 0);
        return result.get();
    }

    /**
     * Returns the changeset for the given filter, cached per filter.
     *
     * @param filter The filter to apply to the changeset
     * @return The changeset
     */
    public Changeset getChangeset(ChangesetFilter filter) {
        // The synchronized map runs computeIfAbsent under its lock, so concurrent callers share
        // one PagedChangeset per filter until the cache is cleared.
        return changesets.computeIfAbsent(filter, f -> new PagedChangeset(this, f));
    }

    @Override
    public Changeset getChangeset() {
        // A filter with both parts null is the unfiltered view that afterCycle caches.
        return getChangeset(new ChangesetFilter(null, null));
    }

    /**
     * Find the source file before recipe execution of the given path.
     *
     * @param sourcePath The path to search for
     * @return The source file before recipe execution, or null if not found
     */
    @Override
    public @Nullable SourceFile getBefore(Path sourcePath) {
        // Scans a fresh iterator from the start for each call and returns the first source whose
        // path is equal, or null after a full pass.
        SourceFileIterator iterator = this.editIndex.iterator(false);
        while (iterator.hasNext()) {
            SourceFile cur = iterator.nextFile();
            if (cur != null && cur.getSourcePath().equals(sourcePath)) {
                return cur;
            }
        }
        return null;
    }

    private void flushPageIfFull(StoredPage editPage, List<File> editFiles, StoredFileType type, Integer yieldSourceIndex) {
        // With the default size, the page is written when its 200th after source is added.
        if (editPage.getAfterSources().size() >= segmentSize) {
            writePage(editPage, editFiles, type, yieldSourceIndex);
        }
    }

    private void writePage(StoredPage editPage,  List<File> editFiles,
            StoredFileType fileType, Integer yieldSourceIndex) {
        // No file is written for an empty page, so flushing twice is harmless.
        if (editPage.getEdits().isEmpty()) {
            return;
        }
        @SuppressWarnings("rawtypes") List<? extends ModerneLargeSourceSet$Edit> edits = editPage.getEdits();

        List<SourceFile> afterSourceFiles;
        TypeDeepCopier copier = new TypeDeepCopier();
        // Edits and after sources are parallel lists, so index i links each after tree to its
        // edit. Generated trees are deep-copied with TypeDeepCopier before they are written.
        afterSourceFiles = ListUtils.map(editPage.getAfterSources(), (i, afterFile) -> {
            if (edits.get(i) instanceof GeneratedEdit) {
                // generated sources are copied before they are stored on disk
                return (SourceFile) copier.visitNonNull(afterFile, 0);
            } else {
                return afterFile;
            }
        });

        if (edits.isEmpty()) {
            return;
        }

        // Names are prefix, then nanoTime, then "-" and the yield index. collectEditFiles relies
        // on that suffix, and the nanoTime part separates pages written under the same prefix and
        // index.
        String outputFileRoot = String.format("%s%s-%s", fileType.getPrefix(), System.nanoTime(), yieldSourceIndex);
        File editFile = recipeRunDirectory.resolve(outputFileRoot + ".map").toFile();
        File afterFile = recipeRunDirectory.resolve(outputFileRoot + ".lst").toFile();

        try {
            // The file is added to the list, and the page cleared for reuse, only after both
            // writes and the size record succeed.
            serializer.getMapper().writeValue(editFile, edits);
            serializer.write(afterSourceFiles, null, afterFile);
            this.resultIndex.setSize(editFile, edits.size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        editFiles.add(editFile);
        editPage.clear();
    }

    /**
     * Returns the value set at the end of the last edit call, or 0 after a reset.
     */
    public Integer getLastYieldedSourceIndex() {
        return lastYieldedSourceIndex;
    }

    public int getSourceFileCount() {
        return sourceFileCount;
    }
}

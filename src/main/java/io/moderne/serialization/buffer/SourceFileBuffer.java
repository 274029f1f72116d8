/*
 * Loads LST files, grouped by a string key, into source files, keeping as many as a size limit
 * allows in memory and leaving the rest for a SourceFileIterator to read from disk when needed.
 * The constructor reads only the first group eagerly. It records in remainingLsts every path it
 * did not take into the buffer, and it saves a UUID seed for the iterator's own serializer. The
 * iterator reads the buffer, remainingLsts, storedStyles, the filter and the serializer settings
 * directly, and it writes currentPath as it opens each file. reset empties the buffer so that a
 * later iterator reads every group from disk.
 */
package io.moderne.serialization.buffer;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.moderne.serialization.LstMetadata;
import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import lombok.Getter;

import org.apache.commons.compress.compressors.CompressorException;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.MetricsHelper;

public final class SourceFileBuffer {
    private static final DistributionSummary bufferCacheSize = DistributionSummary
            .builder("moderne.lst.source.file.buffer.cache.size")
            .description("The number of source files buffered in SourceFileBuffer")
            .register(Metrics.globalRegistry);

    static final DistributionSummary loadSize = DistributionSummary.builder("moderne.lst.load")
            .baseUnit("bytes")
            .description("The size of the LST files loaded in SourceFileBuffer")
            .register(Metrics.globalRegistry);

    /**
     * Maps each group key to its LST paths in order; a path's position in this list is the
     * lstIndex carried by the source files read from it.
     */
    final Map<String, List<Path>> storedLsts;
    final StreamReadConstraints readConstraints;
    final StreamWriteConstraints writeConstraints;
    final LstMetadata metadata;
    final Predicate<Path> lstFilter;

    @Getter
    Path currentPath;
    /**
     * Holds the paths, per group, that are not in the buffer; each list is a tail of the stored
     * list or the whole list.
     */
    Map<String, List<Path>> remainingLsts;
    final Map<String, List<Path>> storedStyles;
    final List<SourceFileGroup> buffer;
    /**
     * Read from the constructor's serializer after the eager read, then passed to each iterator's
     * serializer as its uuidSeed.
     */
    final long nextUuid;

    public SourceFileBuffer(
            Map<String, List<Path>> storedLsts,
            Map<String, List<Path>> storedStyles,
            Predicate<Path> lstFilter,
            StreamReadConstraints streamReadConstraints,
            StreamWriteConstraints streamWriteConstraints,
            LstMetadata metadata,
            int bufferSizeLimit) {
        this.lstFilter = lstFilter;
        this.storedStyles = storedStyles;
        this.buffer = new ArrayList<>(bufferSizeLimit);
        this.storedLsts = storedLsts;
        this.remainingLsts = new HashMap<>();

        this.readConstraints = streamReadConstraints;
        this.writeConstraints = streamWriteConstraints;
        this.metadata = metadata;

        TreeSerializer treeSerializer = TreeSerializer.builder()
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .lstVersion(metadata.getLstFormatVersion())
                .build();

        Iterator<Map.Entry<String, List<Path>>> entries = storedLsts.entrySet().iterator();
        MetricsHelper.record("moderne.lss.lst.read", timer -> {
            // only the first group is buffered up front, the rest are read lazily by the iterator
            if (entries.hasNext()) {
                Map.Entry<String, List<Path>> entry = entries.next();
                List<Path> files = entry.getValue();
                lstFiles:
                for (int i = 0; i < files.size(); i++) {
                    List<SourceFileGroup> sourceFiles = new ArrayList<>();
                    Path path = files.get(i);
                    currentPath = path;

                    // A file rejected by the filter is skipped but still advances i, so the
                    // indices keep matching positions in the stored list.
                    if (lstFilter.test(currentPath)) {
                        try (InputStream lstFileStream = Files.newInputStream(path)) {
                            loadSize.record(Files.size(path));
                            List<SourceFile> read = treeSerializer.read(lstFileStream);
                            for (SourceFile sourceFile : read) {
                                sourceFiles.add(new SourceFileGroup(entry.getKey(), i, sourceFile));
                                // The check runs per source file: with a limit of 10, 8 already
                                // buffered and a file yielding 3, the third gives 11 > 10, so the
                                // file at i is deferred and none of its source files are kept.
                                if (this.buffer.size() + sourceFiles.size() > bufferSizeLimit) {
                                    // this LST file does not fit in the buffer, so it is read again later
                                    remainingLsts.put(entry.getKey(), entry.getValue().subList(i, files.size()));
                                    break lstFiles;
                                }
                            }
                        } catch (IOException | CompressorException e) {
                            throw new RuntimeException(e);
                        }

                        // Only a file read to the end reaches this point, so the buffer never
                        // holds part of an LST file.
                        this.buffer.addAll(sourceFiles);

                        // When the buffer is exactly full, the group stops here; if the loop ends
                        // with the buffer below the limit, the group gets no remaining entry
                        // because all its files were taken.
                        if (this.buffer.size() == bufferSizeLimit) {
                            if (i < files.size() - 1) {
                                // the buffer is full, the rest of this group's LST files are read later
                                remainingLsts.put(entry.getKey(), entry.getValue().subList(i + 1, files.size()));
                            }
                            break;
                        }
                    }
                }
            }
            // Groups after the first are never read here; each one is deferred whole.
            while (entries.hasNext()) {
                Map.Entry<String, List<Path>> entry = entries.next();
                remainingLsts.put(entry.getKey(), entry.getValue());
            }
        });

        bufferCacheSize.record(this.buffer.size());
        // Taken after the eager read so that the iterator's serializer starts from the point this
        // serializer reached.
        nextUuid = treeSerializer.getNextUUID();
    }

    /**
     * An iterator takes remainingLsts' entries when it is created, so this must run before the
     * next iterator is built for that iterator to see every group as pending again.
     */
    public void reset() {
        buffer.clear();
        remainingLsts = storedLsts;
    }

    public SourceFileIterator iterator(boolean applyStyles) {
        return new SourceFileIterator(this, applyStyles);
    }
}

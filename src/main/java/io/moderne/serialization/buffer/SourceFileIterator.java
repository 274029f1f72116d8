/*
 * Walks a SourceFileBuffer's source files, first the buffered ones in order and then those of each
 * deferred group, reading one LST file from disk at a time. nextFile calls advance, drops files
 * that match a one-shot skip mark taken from the last returned file's index or group, and, when
 * styles are on, attaches autodetected styles loaded once per group. hasNext only reports whether
 * any work remains, so nextFile can still return null when every remaining file is filtered out or
 * skipped.
 */
package io.moderne.serialization.buffer;

import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.compress.compressors.CompressorException;
import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.groovy.tree.G;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.java.tree.J;
import org.dorlerio.kotlin.tree.K;
import org.dorlerio.style.NamedStyles;
import org.dorlerio.xml.tree.Xml;

public final class SourceFileIterator implements Iterator {
    private final boolean applyStyles;
    private final TreeSerializer serializer;
    private final TreeSerializer styleSerializer;
    /**
     * Captured from remainingLsts at construction, so a later reset of the buffer does not change
     * what this iterator reads.
     */
    private final Iterator<Map.Entry<String, List<Path>>> entries;

    @Getter
    private @Nullable String currentGroup;
    @Getter
    private int currentIndex;
    private @Nullable Iterator<Path> currentPaths;
    /**
     * Holds the source files of the LST file being read; it is set to null once its last file is
     * taken, so hasBufferedFile stops reporting it at once.
     */
    private @Nullable Iterator<SourceFile> currentFiles;
    /**
     * Position of the next unread entry in the buffer's shared list.
     */
    private int nextIndex;
    private @Nullable Integer skipIndex;
    private @Nullable String skipGroup;
    private @Nullable Map<String, Map<TypeMatcher, NamedStyles>> stylesByGroup;
    /**
     * Set before matching each file, because the Gradle and Groovy matchers read this field when
     * they are tested rather than when they are created.
     */
    private @Nullable Path styledSourcePath;

    private SourceFileBuffer buffer;

    public SourceFileIterator(SourceFileBuffer buffer, boolean applyStyles) {
        this.buffer = buffer;
        this.serializer = TreeSerializer.builder()
                .streamReadConstraints(buffer.readConstraints)
                .streamWriteConstraints(buffer.writeConstraints)
                .lstVersion(buffer.metadata.getLstFormatVersion())
                .uuidSeed(buffer.nextUuid)
                .build();
        // The style reader always starts at seed 0 and gets none of the buffer's stream
        // constraints or LST version.
        this.styleSerializer = TreeSerializer.builder().uuidSeed(0L).build();
        this.entries = buffer.remainingLsts.entrySet().iterator();
        this.applyStyles = applyStyles;
    }

    @Override
    public boolean hasNext() {
        if (!hasBufferedFile() && (currentPaths == null || !currentPaths.hasNext()) && !entries.hasNext()) {
            return false;
        }
        return true;
    }

    public boolean hasBufferedFile() {
        if (nextIndex < buffer.buffer.size() || (currentFiles != null && currentFiles.hasNext())) {
            return true;
        }
        return false;
    }

    /**
     * Drops the rest of the LST file last returned: during the next nextFile call, consecutive
     * files whose lstIndex equals currentIndex are passed over.
     */
    public void markIndexToSkip() {
        skipIndex = currentIndex;
    }

    public void markGroupToSkip() {
        skipGroup = currentGroup;
    }

    @Nullable
    public SourceFile nextFile() {
        SourceFileGroup next = advance();

        // The skip loop can run past the end of all input and end with null.
        while (next != null && ((skipIndex != null && next.getLstIndex() == skipIndex) ||
                (skipGroup != null && skipGroup.equals(next.getGroup())))) {
            next = advance();
        }

        // Marks apply to one call only, since the loop has already consumed the consecutive files
        // that match them.
        skipIndex = null;
        skipGroup = null;

        if (next == null) {
            return null;
        }

        if (applyStyles) {
            String group = next.getGroup();
            SourceFile sourceFile = next.getSourceFile();
            // With no stored styles at all, the file is returned unchanged.
            if (!buffer.storedStyles.isEmpty()) {
                if (stylesByGroup == null) {
                    stylesByGroup = new HashMap<>();
                }

                styledSourcePath = sourceFile.getSourcePath();
                // computeIfAbsent reads a group's style files only on that group's first file; a
                // group with no style paths maps to an empty map and gets no markers.
                for (TypeMatcher typeMatcher : stylesByGroup.computeIfAbsent(group, g -> {
                    Map<TypeMatcher, NamedStyles> stylesByType = new HashMap<>();
                    for (Path stylePath : buffer.storedStyles.getOrDefault(group, Collections.emptyList())) {
                        NamedStyles style = styleSerializer.readStyles(stylePath.toFile());
                        // Only these five style names register a matcher; any other style read
                        // from the file is ignored.
                        if ("org.dorlerio.java.Autodetect".equals(style.getName())) {
                            stylesByType.put(J.CompilationUnit.class::isAssignableFrom, style);
                        } else if ("org.dorlerio.xml.Autodetect".equals(style.getName())) {
                            stylesByType.put(Xml.Document.class::isAssignableFrom, style);
                        } else if ("org.dorlerio.kotlin.Autodetect".equals(style.getName())) {
                            stylesByType.put(K.CompilationUnit.class::isAssignableFrom, style);
                        } else if ("org.dorlerio.gradle.Autodetect".equals(style.getName())) {
                            // Gradle and Groovy files share one tree type, so the path suffix
                            // decides: build.gradle takes the gradle style and script.groovy takes
                            // the groovy style.
                            stylesByType.put(sourceFileType -> G.CompilationUnit.class.isAssignableFrom(sourceFileType) &&
                                    styledSourcePath.toString().endsWith(".gradle"), style);
                        } else if ("org.dorlerio.groovy.Autodetect".equals(style.getName())) {
                            stylesByType.put(sourceFileType -> G.CompilationUnit.class.isAssignableFrom(sourceFileType) &&
                                    !styledSourcePath.toString().endsWith(".gradle"), style);
                        }
                    }
                    return stylesByType;
                }).keySet()) {
                    if (typeMatcher.matches(sourceFile.getClass())) {
                        // Every matching style is added as its own marker, so one file can carry
                        // several.
                        sourceFile = sourceFile.withMarkers(sourceFile.getMarkers().add(stylesByGroup.get(group).get
                                (typeMatcher)));
                    }
                }
            }
            return sourceFile;
        }

        return next.getSourceFile();
    }

    @Nullable
    private SourceFileGroup advance() {
        while (true) {
            // Buffered entries are always served before anything is read from disk.
            if (nextIndex < buffer.buffer.size()) {
                SourceFileGroup next = buffer.buffer.get(nextIndex++);
                currentGroup = next.getGroup();
                currentIndex = next.getLstIndex();
                return next;
            }

            // current buffer is exhausted
            if (currentFiles == null || !currentFiles.hasNext()) {
                if (currentPaths == null || !currentPaths.hasNext()) {
                    if (!entries.hasNext()) {
                        return null;
                    }
                    // move to the next group of LST paths
                    Map.Entry<String, List<Path>> next = entries.next();
                    // Starting a new group; the index is backed up by one because the path step
                    // below increments it.
                    currentPaths = next.getValue().iterator();
                    // The deferred list is a tail of the stored one, and the increment for each
                    // path taken brings this to the first deferred index: with 5 stored and 3 deferred
                    // it starts at 1 and the first path makes it 2.
                    currentIndex = buffer.storedLsts.get(next.getKey()).size() - next.getValue().size() - 1;
                    currentGroup = next.getKey();
                }
                // move to the next LST path
                buffer.currentPath = currentPaths.next();
                currentIndex++;
                // A filtered-out path does not break the loop, so the loop moves on to the next
                // path or group.
                if (buffer.lstFilter.test(buffer.currentPath)) {
                    // the LST file passes the filter, so read it
                    MetricsHelper.record("moderne.lss.lst.read", timer -> {
                        try {
                            List<SourceFile> read = serializer.read(Files.newInputStream(buffer.currentPath));
                            SourceFileBuffer.loadSize.record(Files.size(buffer.currentPath));
                            currentFiles = read.iterator();
                        } catch (CompressorException | IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    break;
                }
            } else {
                break;
            }
        }

        // peel off the next SourceFile from the currentFiles
        if (currentFiles.hasNext()) {
            SourceFile next = currentFiles.next();
            if (!currentFiles.hasNext()) {
                currentFiles = null;
            }
            return new SourceFileGroup(currentGroup, currentIndex, next);
        } else {
            currentFiles = null;
            return null;
        }
    }

    @Override
    public @Nullable Object next() {
        return nextFile();
    }
}

package io.moderne.serialization.v3;

import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Value;

import org.apache.commons.compress.compressors.CompressorException;
import org.dorlerio.SourceFile;

/**
 * Reads a V3 LST store: a directory of segment files (LSTs serialized by {@link TreeSerializer}),
 * the {@link FileIndex} naming the segment of each source file, and {@value #META}, written last,
 * whose presence marks a complete store.
 */
public class V3Reader {
    public static final int FORMAT_VERSION = 3;
    public static final String META = "meta.bin";
    public static final String INDEX = "index.bin";

    private final TreeSerializer serializer = TreeSerializer.builder().build();

    @Value
    public static class IndexResult {
        FileIndex fileIndex;
    }

    public IndexResult readIndex(Path storeDir) {
        return new IndexResult(FileIndex.read(storeDir));
    }

    /**
     * Every source file of the store, in index order. A segment may still hold an older copy of a
     * file that was replaced later; only the copy in the segment the index names is returned.
     */
    public List<SourceFile> iterate(Path storeDir) throws IOException {
        Map<String, List<String>> pathsBySegment = new LinkedHashMap<>();
        for (FileIndex.Entry entry : FileIndex.read(storeDir).getEntries()) {
            pathsBySegment.computeIfAbsent(entry.getSegment(), s -> new ArrayList<>()).add(entry.getSourcePath());
        }
        List<SourceFile> sourceFiles = new ArrayList<>();
        for (Map.Entry<String, List<String>> segment : pathsBySegment.entrySet()) {
            Map<String, SourceFile> byPath = new HashMap<>();
            for (SourceFile sourceFile : readSegment(storeDir.resolve(segment.getKey()))) {
                byPath.put(sourceFile.getSourcePath().toString().replace('\\', '/'), sourceFile);
            }
            for (String path : segment.getValue()) {
                SourceFile sourceFile = byPath.get(path);
                if (sourceFile != null) {
                    sourceFiles.add(sourceFile);
                }
            }
        }
        return sourceFiles;
    }

    private List<SourceFile> readSegment(Path segment) throws IOException {
        try (InputStream in = Files.newInputStream(segment)) {
            return serializer.read(in);
        } catch (CompressorException e) {
            throw new IOException("Unable to read LST segment " + segment, e);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}

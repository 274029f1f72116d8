package io.moderne.cli.parsing;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.moderne.serialization.CompressionAlgorithm;
import io.moderne.serialization.TreeSerializer;
import io.moderne.serialization.v3.FileIndex;
import io.moderne.serialization.v3.V3Reader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;

/**
 * Writes source files into a V3 LST store (see {@link V3Reader}) and keeps it up to date. Writes
 * take the write lock; readers of the store hold {@link #getReadLock()} meanwhile.
 */
public class LstWriter {
    /**
     * The most source files one segment file holds.
     */
    private static final int SEGMENT_SIZE = 200;

    private final int formatVersion;
    private final TreeSerializer serializer;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * @param formatVersion written into the store's meta file; {@link V3Reader#FORMAT_VERSION}
     * @param meterRegistry where serialization metrics go; the global registry when null
     */
    public LstWriter(int formatVersion, @Nullable MeterRegistry meterRegistry) {
        this.formatVersion = formatVersion;
        this.serializer = TreeSerializer.builder()
                .meterRegistry(meterRegistry == null ? Metrics.globalRegistry : meterRegistry)
                .build();
    }

    public Lock getReadLock() {
        return lock.readLock();
    }

    /**
     * Replaces, adds and deletes source files of the store, creating the store when the directory
     * holds none yet. Keys and deletions are repository-relative paths with forward slashes. The
     * new and replaced files go into new segments; segments no file points to any more are
     * deleted. The index and then the meta file are written last.
     */
    public void update(Path storeDir, Map<String, SourceFile> replacements, Collection<SourceFile> additions,
                       Set<String> deletions) throws IOException {
        lock.writeLock().lock();
        try {
            Files.createDirectories(storeDir);
            Map<String, String> segmentByPath = new LinkedHashMap<>();
            for (FileIndex.Entry entry : FileIndex.read(storeDir).getEntries()) {
                segmentByPath.put(entry.getSourcePath(), entry.getSegment());
            }
            Set<String> oldSegments = new HashSet<>(segmentByPath.values());

            segmentByPath.keySet().removeAll(deletions);
            List<SourceFile> written = new ArrayList<>(replacements.values());
            written.addAll(additions);
            for (int from = 0; from < written.size(); from += SEGMENT_SIZE) {
                List<SourceFile> segment = written.subList(from, Math.min(from + SEGMENT_SIZE, written.size()));
                String name = UUID.randomUUID() + ".lst";
                serializer.write(segment, null, storeDir.resolve(name).toFile(), CompressionAlgorithm.GZIP);
                for (SourceFile sourceFile : segment) {
                    segmentByPath.put(sourceFile.getSourcePath().toString().replace('\\', '/'), name);
                }
            }

            List<FileIndex.Entry> entries = new ArrayList<>(segmentByPath.size());
            segmentByPath.forEach((path, segment) -> entries.add(new FileIndex.Entry(path, segment)));
            new FileIndex(entries).write(storeDir);
            try (DataOutputStream meta = new DataOutputStream(Files.newOutputStream(storeDir.resolve(V3Reader.META)))) {
                meta.writeInt(formatVersion);
                meta.writeInt(entries.size());
            }

            oldSegments.removeAll(segmentByPath.values());
            for (String unused : oldSegments) {
                Files.deleteIfExists(storeDir.resolve(unused));
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}

package io.moderne.serialization.v3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Value;

/**
 * The file index of a V3 store: for each source file of the store, the segment file that holds
 * it. Stored as {@value V3Reader#INDEX} in the store directory.
 */
public class FileIndex {
    private final List<Entry> entries;

    public FileIndex(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    @Value
    public static class Entry {
        /**
         * Repository-relative, with forward slashes.
         */
        String sourcePath;

        /**
         * The name of the segment file in the store directory.
         */
        String segment;
    }

    /**
     * An empty index when the store has none yet.
     */
    public static FileIndex read(Path storeDir) {
        Path index = storeDir.resolve(V3Reader.INDEX);
        if (!Files.exists(index)) {
            return new FileIndex(new ArrayList<>());
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(index))) {
            int count = in.readInt();
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new Entry(in.readUTF(), in.readUTF()));
            }
            return new FileIndex(entries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Written to a temporary file that is then moved into place, so readers never see half an
     * index.
     */
    public void write(Path storeDir) throws IOException {
        Path tmp = storeDir.resolve(V3Reader.INDEX + ".tmp");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
            out.writeInt(entries.size());
            for (Entry entry : entries) {
                out.writeUTF(entry.getSourcePath());
                out.writeUTF(entry.getSegment());
            }
        }
        try {
            Files.move(tmp, storeDir.resolve(V3Reader.INDEX), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, storeDir.resolve(V3Reader.INDEX), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

// Stand-in for the outside trigram-search library's IndexReader: only the members this program calls.
package io.moderne.trigrep.read;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class IndexReader {
    private IndexReader() {
    }

    /** Opens every {@code *.zoekt} shard of a directory, in name order. */
    public static List<IndexData> openAll(Path indexDir) {
        try (Stream<Path> files = Files.list(indexDir)) {
            List<IndexData> shards = new ArrayList<>();
            for (Path p : files.filter(p -> p.getFileName().toString().endsWith(".zoekt")).sorted().toList()) {
                shards.add(IndexData.open(p));
            }
            return shards;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

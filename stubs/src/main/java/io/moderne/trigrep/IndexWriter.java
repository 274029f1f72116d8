// Stand-in for the outside trigram-search library's IndexWriter: only the members this program calls.
package io.moderne.trigrep;

import io.moderne.trigrep.read.IndexData;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/** Builds a fresh shard for one repository; the shard (replacing any earlier one) is written on close. */
public class IndexWriter implements Closeable {
    private final Path indexDir;
    private final Repository repository;
    private final Map<String, Document> documents = new TreeMap<>();

    public IndexWriter(Path indexDir, Repository repository) throws IOException {
        Files.createDirectories(indexDir);
        this.indexDir = indexDir;
        this.repository = repository;
    }

    public void add(Document document) {
        documents.put(document.getName(), document);
    }

    @Override
    public void close() throws IOException {
        IndexData.write(IndexData.shardFile(indexDir, repository.getName()), repository.getName(), documents.values());
    }
}

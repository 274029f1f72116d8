// Stand-in for the outside trigram-search library's IndexUpdater: only the members this program calls.
package io.moderne.trigrep;

import io.moderne.trigrep.read.IndexData;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/** Loads a repository's shard (if any), applies additions, replacements and removals, and rewrites it on close. */
public class IndexUpdater implements Closeable {
    private final Path shard;
    private final Repository repository;
    private final Map<String, Document> documents = new TreeMap<>();
    private boolean changed;

    public IndexUpdater(Path indexDir, Repository repository) throws IOException {
        Files.createDirectories(indexDir);
        this.shard = IndexData.shardFile(indexDir, repository.getName());
        this.repository = repository;
        if (Files.exists(shard)) {
            try (IndexData data = IndexData.open(shard)) {
                for (int i = 0; i < data.numFiles(); i++) {
                    Document doc = data.getDocument(i);
                    documents.put(doc.getName(), doc);
                }
            }
        }
    }

    public void addOrUpdate(Document document) {
        documents.put(document.getName(), document);
        changed = true;
    }

    public void remove(String name) {
        changed |= documents.remove(name) != null;
    }

    @Override
    public void close() throws IOException {
        if (changed) {
            IndexData.write(shard, repository.getName(), documents.values());
        }
    }
}

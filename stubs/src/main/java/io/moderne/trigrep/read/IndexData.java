// Stand-in for the outside trigram-search library's IndexData: the members this program calls, plus the shard
// format that the stand-in's writer, updater and searcher share.
package io.moderne.trigrep.read;

import io.moderne.trigrep.Document;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One loaded shard: the documents of a repository and a trigram posting list (trigram -> ids of the documents
 * containing it). Trigrams are taken over ASCII-lower-cased UTF-8 bytes, skipping non-ASCII bytes and line breaks,
 * so one index serves case-sensitive and case-insensitive searches.
 */
public class IndexData implements Closeable {
    private static final String MAGIC = "trigrep-standin-shard-1";

    private final String repository;
    private List<Document> documents;
    private Map<Integer, int[]> postings;

    private IndexData(String repository, List<Document> documents, Map<Integer, int[]> postings) {
        this.repository = repository;
        this.documents = documents;
        this.postings = postings;
    }

    public int numFiles() {
        return documents.size();
    }

    public String getFileName(int i) {
        return documents.get(i).getName();
    }

    public byte[] readFileContent(int i) {
        return documents.get(i).getContent();
    }

    public Document getDocument(int i) {
        return documents.get(i);
    }

    public String getRepository() {
        return repository;
    }

    /** Ids of the documents that contain every given trigram; all documents when no trigram is given. */
    public List<Integer> candidates(Set<Integer> trigrams) {
        List<Integer> result = new ArrayList<>();
        if (trigrams.isEmpty()) {
            for (int i = 0; i < documents.size(); i++) {
                result.add(i);
            }
            return result;
        }
        int[] current = null;
        for (int t : trigrams) {
            int[] list = postings.get(t);
            if (list == null) {
                return result;
            }
            current = current == null ? list : intersect(current, list);
            if (current.length == 0) {
                return result;
            }
        }
        for (int id : current) {
            result.add(id);
        }
        return result;
    }

    private static int[] intersect(int[] a, int[] b) {
        int[] out = new int[Math.min(a.length, b.length)];
        int i = 0, j = 0, n = 0;
        while (i < a.length && j < b.length) {
            if (a[i] < b[j]) i++;
            else if (a[i] > b[j]) j++;
            else { out[n++] = a[i]; i++; j++; }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /** Trigrams of some text, as described on the class. */
    public static Set<Integer> trigrams(byte[] bytes) {
        Set<Integer> result = new TreeSet<>();
        for (int i = 0; i + 2 < bytes.length; i++) {
            int a = fold(bytes[i]), b = fold(bytes[i + 1]), c = fold(bytes[i + 2]);
            if (a >= 0 && b >= 0 && c >= 0) {
                result.add((a << 16) | (b << 8) | c);
            }
        }
        return result;
    }

    private static int fold(byte b) {
        if (b < 0 || b == '\n' || b == '\r') {
            return -1;
        }
        return Character.toLowerCase((char) b);
    }

    public static Path shardFile(Path indexDir, String repository) {
        return indexDir.resolve(repository.replaceAll("[^A-Za-z0-9._-]", "_") + ".zoekt");
    }

    /** Writes a shard atomically (temporary file, then move over the old one). */
    public static void write(Path file, String repository, Collection<Document> documents) throws IOException {
        Map<Integer, List<Integer>> postings = new TreeMap<>();
        int id = 0;
        for (Document doc : documents) {
            for (int t : trigrams(doc.getContent())) {
                postings.computeIfAbsent(t, k -> new ArrayList<>()).add(id);
            }
            id++;
        }
        Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeUTF(MAGIC);
            out.writeUTF(repository);
            out.writeInt(documents.size());
            for (Document doc : documents) {
                out.writeUTF(doc.getName());
                writeNullable(out, doc.getSubRepositoryPath());
                writeNullable(out, doc.getLanguage());
                writeList(out, doc.getBranches());
                writeList(out, doc.getSymbols());
                writeList(out, doc.getSymbolKinds());
                out.writeInt(doc.getContent().length);
                out.write(doc.getContent());
            }
            out.writeInt(postings.size());
            for (Map.Entry<Integer, List<Integer>> e : postings.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().size());
                for (int d : e.getValue()) {
                    out.writeInt(d);
                }
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static IndexData open(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (!MAGIC.equals(in.readUTF())) {
                throw new IOException("Not a search index shard: " + file);
            }
            String repository = in.readUTF();
            int n = in.readInt();
            List<Document> documents = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                String name = in.readUTF();
                String subRepositoryPath = readNullable(in);
                String language = readNullable(in);
                List<String> branches = readList(in);
                List<String> symbols = readList(in);
                List<String> symbolKinds = readList(in);
                byte[] content = in.readNBytes(in.readInt());
                documents.add(new Document(name, content, branches, subRepositoryPath, language, symbols, symbolKinds));
            }
            int trigramCount = in.readInt();
            Map<Integer, int[]> postings = new HashMap<>(trigramCount * 2);
            for (int i = 0; i < trigramCount; i++) {
                int t = in.readInt();
                int[] ids = new int[in.readInt()];
                for (int j = 0; j < ids.length; j++) {
                    ids[j] = in.readInt();
                }
                postings.put(t, ids);
            }
            return new IndexData(repository, documents, postings);
        }
    }

    private static void writeNullable(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) out.writeUTF(s);
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeList(DataOutputStream out, List<String> list) throws IOException {
        out.writeInt(list.size());
        for (String s : list) out.writeUTF(s);
    }

    private static List<String> readList(DataInputStream in) throws IOException {
        int n = in.readInt();
        List<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(in.readUTF());
        return list;
    }

    @Override
    public void close() throws IOException {
        documents = List.of();
        postings = Map.of();
    }
}

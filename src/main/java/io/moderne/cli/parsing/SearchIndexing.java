package io.moderne.cli.parsing;

import io.moderne.trigrep.Document;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;

/**
 * Turns files and parsed source files into documents of the trigram search index.
 */
public final class SearchIndexing {
    private SearchIndexing() {
    }

    /**
     * Languages by file extension, as the search's {@code lang:} filter names them.
     */
    private static final Map<String, String> LANGUAGES = Map.ofEntries(
            Map.entry("java", "java"),
            Map.entry("kt", "kotlin"),
            Map.entry("kts", "kotlin"),
            Map.entry("groovy", "groovy"),
            Map.entry("gradle", "groovy"),
            Map.entry("scala", "scala"),
            Map.entry("sbt", "scala"),
            Map.entry("py", "python"),
            Map.entry("js", "javascript"),
            Map.entry("jsx", "javascript"),
            Map.entry("mjs", "javascript"),
            Map.entry("cjs", "javascript"),
            Map.entry("ts", "typescript"),
            Map.entry("tsx", "typescript"),
            Map.entry("go", "go"),
            Map.entry("cs", "csharp"),
            Map.entry("xml", "xml"),
            Map.entry("yml", "yaml"),
            Map.entry("yaml", "yaml"),
            Map.entry("json", "json"),
            Map.entry("properties", "properties"),
            Map.entry("proto", "protobuf"),
            Map.entry("tf", "hcl"),
            Map.entry("hcl", "hcl"),
            Map.entry("md", "markdown"),
            Map.entry("sql", "sql"),
            Map.entry("sh", "shell")
    );

    /**
     * The language of a file from its extension, or null when the extension is not known. For
     * example "src/Main.java" gives "java" and "pom.xml" gives "xml".
     */
    public static @Nullable String detectLanguage(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        if (dot <= slash + 1) {
            return null;
        }
        return LANGUAGES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The document of a parsed source file: its repository-relative path (with forward slashes)
     * and printed text. No symbol names are extracted, so the document's symbol lists are empty.
     */
    public static Document toDocument(SourceFile sourceFile) {
        String path = sourceFile.getSourcePath().toString().replace('\\', '/');
        return new Document(
                path,
                sourceFile.printAll().getBytes(StandardCharsets.UTF_8),
                Collections.emptyList(),
                null,
                detectLanguage(path),
                Collections.emptyList(),
                Collections.emptyList());
    }
}

// Stand-in for the outside trigram-search library's Document: only the members this program calls.
package io.moderne.trigrep;

import lombok.Value;
import org.jspecify.annotations.Nullable;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** One file to index: its repository-relative name and UTF-8 content, with optional language and symbol names. */
@Value
public class Document {
    String name;
    byte[] content;
    List<String> branches;
    @Nullable String subRepositoryPath;
    @Nullable String language;
    List<String> symbols;
    List<String> symbolKinds;

    /** @throws IllegalArgumentException for a blank name or content that is not valid UTF-8. */
    public Document(String name, byte[] content, List<String> branches, @Nullable String subRepositoryPath,
                    @Nullable String language, List<String> symbols, List<String> symbolKinds) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("document name is blank");
        }
        try {
            StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(content));
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException(name + " is not valid UTF-8", e);
        }
        this.name = name;
        this.content = content;
        this.branches = branches == null ? List.of() : List.copyOf(branches);
        this.subRepositoryPath = subRepositoryPath;
        this.language = language;
        this.symbols = symbols == null ? List.of() : List.copyOf(symbols);
        this.symbolKinds = symbolKinds == null ? List.of() : List.copyOf(symbolKinds);
    }
}

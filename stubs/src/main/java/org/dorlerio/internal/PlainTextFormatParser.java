// Stand-in helper for the outside refactoring engine's parsers: reads each accepted file into a text-keeping
// source file (see PlainSourceFile). A file that cannot be read becomes a ParseError.
package org.dorlerio.internal;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Markers;
import org.dorlerio.tree.ParseError;
import org.dorlerio.tree.ParsingEventListener;
import org.dorlerio.tree.ParsingExecutionContextView;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class PlainTextFormatParser implements Parser {

    /** Makes the format's source file for a parsed text. */
    protected abstract SourceFile create(UUID id, Path sourcePath, Markers markers, String text);

    /** The file name a source text gets when it comes without a path. */
    protected abstract String defaultFileName();

    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        ParsingEventListener listener = ParsingExecutionContextView.view(ctx).getParsingListener();
        return StreamSupport.stream(sources.spliterator(), false).map(input -> {
            Path path = input.getRelativePath(relativeTo);
            SourceFile sourceFile;
            String text = "";
            try (InputStream in = input.getSource(ctx)) {
                text = decode(in.readAllBytes());
                sourceFile = create(Tree.randomId(), path, Markers.EMPTY, text);
            } catch (Throwable t) {
                ctx.getOnError().accept(t);
                sourceFile = ParseError.build(getClass(), path, text, t);
            }
            listener.parsed(input, sourceFile);
            return sourceFile;
        });
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return prefix.resolve(defaultFileName());
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1, so that every byte survives the round trip. */
    static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }
}

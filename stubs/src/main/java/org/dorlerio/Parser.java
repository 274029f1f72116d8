// Stand-in for the outside refactoring engine's Parser: only the members this program calls, plus the
// path-based parse() that every parser offers on top of parseInputs().
package org.dorlerio;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Parser {
    Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx);

    boolean accept(Path path);

    Path sourcePathFromSourceText(Path prefix, String sourceCode);

    default Stream<SourceFile> parse(Iterable<Path> sourceFiles, @Nullable Path relativeTo, ExecutionContext ctx) {
        List<Input> inputs = new ArrayList<>();
        for (Path path : sourceFiles) {
            if (accept(path)) {
                inputs.add(Input.fromFile(path));
            }
        }
        return parseInputs(inputs, relativeTo, ctx);
    }

    default Stream<SourceFile> parse(ExecutionContext ctx, String... sources) {
        return parseInputs(Arrays.stream(sources)
                .map(s -> new Input(sourcePathFromSourceText(Paths.get(""), s),
                        () -> new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))))
                .toList(), null, ctx);
    }

    @Getter
    class Input {
        private final Path path;
        private final Supplier<InputStream> source;

        public Input(Path path, Supplier<InputStream> source) {
            this.path = path;
            this.source = source;
        }

        public static Input fromFile(Path path) {
            return new Input(path, () -> {
                try {
                    return Files.newInputStream(path);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

        public static Input fromString(String source) {
            return new Input(Paths.get(Long.toString(System.nanoTime())),
                    () -> new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        }

        public InputStream getSource(ExecutionContext ctx) {
            return source.get();
        }

        public Path getRelativePath(@Nullable Path relativeTo) {
            return relativeTo == null || !path.isAbsolute() ? path : relativeTo.relativize(path);
        }
    }
}

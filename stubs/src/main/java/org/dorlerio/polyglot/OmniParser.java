// Stand-in for the outside refactoring engine's OmniParser: finds the files under a root that one of its parsers
// accepts (skipping .git, what git ignores and the exclusions) and parses each with the first parser that accepts it.
package org.dorlerio.polyglot;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeIterator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

public class OmniParser {
    private final List<Parser> parsers;
    private final List<Path> exclusions;
    private final IntConsumer onParse;

    private OmniParser(List<Parser> parsers, List<Path> exclusions, IntConsumer onParse) {
        this.parsers = parsers;
        this.exclusions = exclusions;
        this.onParse = onParse;
    }

    public static Builder builder(Parser... parsers) {
        return new Builder(List.of(parsers));
    }

    public List<Path> acceptedPaths(Path root) {
        List<Path> accepted = new ArrayList<>();
        Path absoluteRoot = root.toAbsolutePath().normalize();
        Set<Path> ignored = gitIgnored(absoluteRoot);
        try {
            Files.walkFileTree(absoluteRoot, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (!dir.equals(absoluteRoot) && (dir.getFileName().toString().equals(".git") || ignored.contains(dir) ||
                                                      excluded(absoluteRoot.relativize(dir)))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && !ignored.contains(file) && !excluded(absoluteRoot.relativize(file)) && parserFor(file) != null) {
                        accepted.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return accepted;
    }

    /**
     * The files and folders under a git work tree root that git ignores (.gitignore, .git/info/exclude); none outside
     * git. An ignored folder is not entered, as git does not, so what lies inside it goes with it.
     */
    private static Set<Path> gitIgnored(Path root) {
        Set<Path> ignored = new HashSet<>();
        if (!Files.isDirectory(root.resolve(".git"))) {
            return ignored;
        }
        try (Repository repo = new FileRepositoryBuilder().setWorkTree(root.toFile()).setGitDir(root.resolve(".git").toFile()).build();
             TreeWalk walk = new TreeWalk(repo)) {
            walk.addTree(new FileTreeIterator(repo));
            while (walk.next()) {
                if (walk.getTree(0, WorkingTreeIterator.class).isEntryIgnored()) {
                    ignored.add(root.resolve(walk.getPathString()));
                } else if (walk.isSubtree()) {
                    walk.enterSubtree();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ignored;
    }

    private boolean excluded(Path relative) {
        for (Path exclusion : exclusions) {
            if (relative.startsWith(exclusion)) {
                return true;
            }
        }
        return false;
    }

    private @Nullable Parser parserFor(Path path) {
        for (Parser parser : parsers) {
            if (parser.accept(path)) {
                return parser;
            }
        }
        return null;
    }

    /** Parses lazily, in the order of the paths; a path no parser accepts is skipped. */
    public Stream<SourceFile> parse(Collection<Path> paths, @Nullable Path relativeTo, ExecutionContext ctx) {
        onParse.accept(paths.size());
        return paths.stream().flatMap(path -> {
            Parser parser = parserFor(path);
            return parser == null ? Stream.empty() : parser.parse(List.of(path), relativeTo, ctx);
        });
    }

    public static class Builder {
        private final List<Parser> parsers;
        private final List<Path> exclusions = new ArrayList<>();
        private IntConsumer onParse = count -> {
        };

        Builder(List<Parser> parsers) {
            this.parsers = parsers;
        }

        /** Paths relative to the root, files or directories, that are left out. */
        public Builder exclusions(Collection<Path> exclusions) {
            this.exclusions.addAll(exclusions);
            return this;
        }

        /** Told the number of files before parsing starts. */
        public Builder onParse(IntConsumer onParse) {
            this.onParse = onParse;
            return this;
        }

        public OmniParser build() {
            return new OmniParser(parsers, List.copyOf(exclusions), onParse);
        }
    }
}

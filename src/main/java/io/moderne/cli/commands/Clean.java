/*
 * Implements the clean command, whose builds and runs subcommands delete per-repository artifact
 * directories while keeping a bounded number of the highest-named ones. Each subcommand fills a
 * LatestFiles set, a TreeSet ordered by file name that drops its lowest entry once it grows past
 * the --keep limit. It then passes that set to deleteUnkept, which recursively deletes every other
 * directory directly under the build or run directory and counts them. Builds only offers
 * directories that hold an ast.jar file as keepable. Progress for each repository is shown on an
 * indented progress bar.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "clean",
        header = "Clean build and run artifacts produced by the CLI.",
        description = "Can be filtered to only clean certain artifacts.",
        subcommands = {
                Clean.Builds.class,
                Clean.Runs.class
        }
)
public class Clean extends StandardCommand {

    @CommandLine.Command(name = "builds", header = "Clean build artifacts produced by the CLI.",
            description = "Can be filtered to only clean certain artifacts.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Builds extends MultiRepositoryCommand {

        /**
         * Given without a value, --keep means 1; left out, it stays null and LatestFiles gets a
         * limit of 0.
         */
        @CommandLine.Option(names = "--keep", fallbackValue = "1", description = "Keep this many run artifacts and clean all others.")
        public @Nullable Integer keepLatest;

        @Override
        @SneakyThrows
        public void run() {
            List<Repository> repos = listRepositories();
            printStep("Cleaning builds");

            try (IndentProgressBar bar = createProgressBar().setMax(repos.size())) {

                for (Repository r : repos) {
                    printRepository(bar, r);
                    Result result = cleanRepository(r);


                    // Reports how many directories were deleted and, only when some were kept, how
                    // many.
                    bar.indent().intermediateResult(Icons.SUCCESS + " Cleaned " + result.deleted + " folders " +
                            (result.getKept().isEmpty() ? "" : " (kept latest " + result.kept.size() + ")"));
                    bar.unindent().step();
                }

                bar.finish("\nDone cleaning builds");
            }
        }

        @SneakyThrows
        public final Result cleanRepository(Repository repository) {
            LatestFiles kept = new LatestFiles(keepLatest);
            try (Stream<Path> list = Files.list(repository.buildDir())) {
                // Reverse natural order puts the highest path first, so files.get(0) below is the
                // highest-named entry.
                List<Path> files = list.sorted(Comparator.reverseOrder()).collect(Collectors.toList());

                if (files.isEmpty()) {
                    return new Result(0, Collections.emptySet());
                }

                // Each directory holding an ast.jar file is offered to kept. With --keep 2 and
                // such directories 3, 2, 1 added in that order, the set becomes {3}, then {2,3},
                // then {1,2,3}, and 1 is dropped, leaving {2,3}.
                for (Path f : files) {
                    if (Files.isDirectory(f)) {
                        // Depth 1 searches the directory itself and its direct children; an
                        // LST jar's name ends in ast.jar (name-version-ast.jar).
                        try (Stream<Path> astJar = Files.find(f, 1, (path, attributes) ->
                                path.getFileName().toString().endsWith("ast.jar"))) {
                            if (astJar.findAny().isPresent()) {
                                kept.add(f);
                            }
                        }
                    }
                }

                // When no directory holds such a jar, the highest-named entry, which may be a
                // plain file, is offered instead; with a limit of 0, LatestFiles drops it again at
                // once.
                if (kept.isEmpty()) {
                    kept.add(files.get(0));
                }
            } catch (IOException e) {
                throw new CommandException("Failed to clean builds from " + repository.buildDir(), e);
            }

            // deleteUnkept only removes directories, so plain files in the build directory are
            // never deleted.
            return new Result(deleteUnkept(repository.buildDir(), kept), kept);
        }
    }

    @CommandLine.Command(name = "runs", header = "Clean run artifacts produced by the CLI.",
            description = "Can be filtered to only clean certain artifacts.")
    public static class Runs extends MultiRepositoryCommand {

        @CommandLine.Option(names = "--keep", fallbackValue = "1", description = "Keep this many run artifacts and clean all others.")
        public @Nullable Integer keepLatest;

        @Override
        @SneakyThrows
        public void run() {
            List<Repository> repos = listRepositories();
            printStep("Cleaning runs");
            try (IndentProgressBar bar = createProgressBar().setMax(repos.size())) {
                for (Repository r : repos) {
                    bar.intermediateResult(Icons.STEP + " " + r.toAnsi());

                    Result result;
                    result = cleanRuns(r);

                    bar.indent().intermediateResult(Icons.SUCCESS + " Cleaned " +
                            result.deleted + " folders " +
                            (result.kept.isEmpty() ? "" : " (kept latest " + result.kept.size() + ")"));
                    bar.unindent().step();
                }

                bar.finish("\nDone cleaning runs");
            }
        }

        @SneakyThrows
        private Result cleanRuns(Repository repository) {
            LatestFiles kept = new LatestFiles(keepLatest);
            try (Stream<Path> list = Files.list(repository.runDir())) {
                // Every run directory is a candidate. Listing order does not matter because only
                // the lowest name is dropped after each add, so with --keep 1 and runs c, a, b
                // only c survives.
                list.filter(Files::isDirectory).forEach(kept::add);
            } catch (IOException e) {
                throw new CommandException("Failed to delete files under " + repository.runDir(), e);
            }
            return new Result(deleteUnkept(repository.runDir(), kept), kept);
        }
    }

    @SneakyThrows
    private static int deleteUnkept(Path actionDir, Collection<Path> ignore) {
        AtomicInteger count = new AtomicInteger();
        try (Stream<Path> list = Files.list(actionDir)) {
            list.filter(Files::isDirectory).forEach(f -> {
                if (!ignore.contains(f)) {
                    count.getAndIncrement();
                    try (Stream<Path> walk = Files.walk(f)) {
                        // Reverse order deletes children before their parents, since Files.delete
                        // refuses a non-empty directory.
                        walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (IOException e) {
                                // The exception escapes the forEach lambdas, so the first failed
                                // delete stops the whole cleanup before a count is returned.
                                throw new CommandException("Failed to delete " + path, e);
                            }
                        });
                    } catch (IOException e) {
                        throw new CommandException("Failed to delete " + f, e);
                    }
                }
            });
        } catch (IOException e) {
            throw new CommandException("Failed to delete files under " + actionDir, e);
        }
        return count.get();
    }

    @Value
    public static final class Result {
        int deleted;
        Set<Path> kept;
    }

    // Holds at most limit paths, keeping the highest file names; because ordering uses the file
    // name alone, two paths with equal names count as one element.
    private static class LatestFiles extends TreeSet<Path> {

        private final int limit;

        LatestFiles(@Nullable Integer keep) {
            super(Comparator.comparing(Path::getFileName));
            // With a null keep the limit is 0, so every added path is dropped at once and the set
            // stays empty.
            this.limit = keep == null ? 0 : keep;
        }

        @Override
        public boolean add(Path path) {
            // The result reflects the insertion before eviction, so add can return true for a path
            // that was dropped straight away.
            boolean add = super.add(path);
            if (size() > limit) {
                // drop the entry with the lowest file name
                pollFirst();
            }
            return add;
        }
    }
}

package io.moderne.cli;

import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.GitInfoExclude;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.CsvDataTableStore;
import org.dorlerio.config.DataTableDescriptor;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeIterator;
import org.dorlerio.marker.ci.BuildEnvironment;

import static io.moderne.cli.RepositoryDirectory.ModCommand.Build;
import static io.moderne.cli.RepositoryDirectory.ModCommand.Run;
import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;

@RequiredArgsConstructor
public class RepositoryDirectory {
    /**
     * Read once from the environment when the class loads; it may be null.
     */
    public static final @Nullable BuildEnvironment BUILD_ENVIRONMENT = BuildEnvironment.build(System::getenv);
    private static final Set<String> EXCLUDED_BY_DEFAULT = Stream.of(
            "target",
            "build",
            "bin",
            "out",
            "CVS",
            "SCCS",
            "vssver.scc",
            "docker",
            "node_modules",
            "vendor"
    ).collect(Collectors.toSet());

    @Getter
    private final Path rootDir;
    private transient volatile @Nullable AtomicReference<Repository> jgitRepository;
    private volatile @Nullable Set<Path> ignoredPaths;
    private final Object ignoredPathsLock = new Object();

    /**
     * dir must have a file name; a bare root path has none.
     */
    public static boolean directoryExcludedByDefault(Path dir) {
        String name = dir.getFileName().toString();
        return EXCLUDED_BY_DEFAULT.contains(name) ||
               name.startsWith(".") || // .git, .idea, .venv, and other common "hidden" folders, which are magical to tools including linters
               name.endsWith("~") || // common backup file extension from GNU emacs
               name.startsWith("#") && name.endsWith("#") || // another common backup file extension from GNU emacs
               name.startsWith("%") && name.endsWith("%") // some IDEs like to mark build directories this way
                ;
    }

    /**
     * Every call also updates .git/info/exclude, so any path built from this method has that side
     * effect.
     */
    public Path dotModerne() {
        Path p = rootDir.resolve(".moderne");
        excludeDotModerne();
        return p;
    }

    public void excludeDotModerne() {
        GitInfoExclude gitInfoExclude = new GitInfoExclude(rootDir);
        try {
            if (isGitRepository()) {
                // Excludes everything under .moderne except moderne.yml and the context directory,
                // which stay visible to git.
                gitInfoExclude.add(".moderne/*", "!.moderne/moderne.yml", "!.moderne/context/");
            }
        } catch (IOException e) {
            throw new CommandException("Unable to add .moderne folder to .git/info/exclude in " + Links.link(rootDir), e);
        }
    }

    public Path batchDir() {
        return dotModerne().resolve("batch");
    }

    public Path batchDir(String batchId) {
        return batchDir().resolve(batchId);
    }

    /**
     * Drops both cached values so the next call reopens the repository and rescans the ignore
     * rules.
     */
    public void clearGitRepository() {
        jgitRepository = null;
        ignoredPaths = null;
    }

    /**
     * The AtomicReference lets a failed lookup be cached as well. A null field means not yet
     * looked up, while a reference holding null means rootDir is not a repository.
     */
    public @Nullable Repository getGitRepository() {
        if (jgitRepository == null) {
            jgitRepository = new AtomicReference<>(getGitRepository(rootDir));
        }
        return requireNonNull(jgitRepository).get();
    }

    /**
     * Any failure, including errors thrown while opening, is reported as "not a repository" rather
     * than propagated.
     */
    private static @Nullable Repository getGitRepository(Path rootDir) {
        // Git.open() throws if the repository is invalid and there could also be a privileges issue.
        // It is also important to close the Git instance to avoid leaking Git handles.
        try (Git git = Git.open(rootDir.toFile())) {
            return git.getRepository();
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean isGitRepository() {
        return getGitRepository() != null;
    }

    public static boolean isGitRepository(Path rootDir) {
        return getGitRepository(rootDir) != null;
    }

    /**
     * Finds the root directory of a Git repository by walking up the directory tree
     * from the given path. Handles both regular repositories (with .git directories)
     * and Git submodules (with .git files).
     *
     * @param path The starting path to search from
     * @return The path to the Git repository root, or null if not found
     */
    public static @Nullable Path findGitRoot(Path path) {
        // The search stops after the filesystem root, whose getParent() is null, and then returns
        // null.
        Path current = path.toAbsolutePath().normalize();
        while (current != null) {
            Path gitDir = current.resolve(".git");
            if (Files.exists(gitDir)) {
                // For regular Git repos, .git is a directory
                if (Files.isDirectory(gitDir)) {
                    // A .git directory that cannot be opened as a repository does not stop the
                    // search; it continues upward.
                    if (isGitRepository(current)) {
                        return current;
                    }
                }
                // For Git submodules, .git is a file containing "gitdir: ../path/to/.git/modules/..."
                else if (Files.isRegularFile(gitDir)) {
                    try {
                        String content = new String(Files.readAllBytes(gitDir)).trim();
                        // A submodule's .git file is accepted on its "gitdir:" prefix alone. The
                        // target it points to is not checked.
                        if (content.startsWith("gitdir:")) {
                            return current;
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * The path must be in the same form as rootDir, because startsWith compares whole path
     * components and does not resolve them. The root itself, any path outside it, and any
     * directory that is not a repository all give false.
     */
    public boolean isGitIgnored(Path path) {
        Repository gitRepo = getGitRepository();
        if (gitRepo == null) {
            return false;
        } else if (path.equals(rootDir) || !path.startsWith(rootDir)) {
            return false;
        }

        // Lazily initialize the ignored paths set using double-checked locking
        if (ignoredPaths == null) {
            synchronized (ignoredPathsLock) {
                if (ignoredPaths == null) {
                    ignoredPaths = scanAllIgnoredPaths(gitRepo);
                }
            }
        }

        // Check if path is directly ignored
        if (ignoredPaths.contains(path)) {
            return true;
        }
        // Check if any ancestor of path is ignored
        for (Path ignoredPath : ignoredPaths) {
            if (path.startsWith(ignoredPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the working tree against the index, entering directories one level at a time. An
     * ignored directory is recorded once and never entered, so its contents are covered by the
     * ancestor check in isGitIgnored. Paths are resolved against rootDir and so share its absolute
     * or relative form.
     */
    private Set<Path> scanAllIgnoredPaths(Repository gitRepo) {
        Set<Path> ignored = new HashSet<>();
        try (TreeWalk walk = new TreeWalk(gitRepo)) {
            walk.addTree(new FileTreeIterator(gitRepo));
            walk.addTree(new DirCacheIterator(gitRepo.readDirCache()));
            walk.setRecursive(false);
            while (walk.next()) {
                WorkingTreeIterator workingTreeIterator = walk.getTree(0, WorkingTreeIterator.class);
                DirCacheIterator dirCacheIterator = walk.getTree(1, DirCacheIterator.class);
                String pathString = walk.getPathString();
                // An entry counts as ignored only if it is also absent from the index. A tracked
                // file that matches an ignore rule is not reported.
                if (workingTreeIterator != null && workingTreeIterator.isEntryIgnored() && dirCacheIterator == null) {
                    ignored.add(rootDir.resolve(pathString));
                } else if (workingTreeIterator != null && workingTreeIterator.getEntryFileMode().equals(FileMode.TREE)) {
                    walk.enterSubtree();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ignored;
    }

    @SuppressWarnings("ExtractMethodRecommender")
    @RequiredArgsConstructor
    @Getter
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    public static class Partition {
        @EqualsAndHashCode.Include
        private final RepositoryDirectory directory;
        @EqualsAndHashCode.Include
        private final @Nullable String name;

        private final Map<String, List<DataTableFile>> dataTablesCache = new ConcurrentHashMap<>();

        /**
         * "Latest" means the greatest name among directories whose name passes isRandomIdFormat. A
         * missing directory gives null, while other I/O errors are rethrown unchecked.
         */
        private static @Nullable Path getLatestSubdirectoryByName(Path dir) {
            try (Stream<Path> subdirs = Files.list(dir)) {
                return subdirs
                        .filter(Files::isDirectory)
                        .filter(p -> io.moderne.cli.IdGenerator.isRandomIdFormat(p.getFileName().toString()))
                        .max(Comparator.naturalOrder())
                        .orElse(null);
            } catch (NoSuchFileException e) {
                return null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Checks whether the specified {@link RepositorySpec} exists in the {@link Organization} and whether
         * the Moderne CLI has produced a {@code fix.patch} for the specified {@code recipeRunId}.
         * Repository results are found in the {@code .moderne/run/{partition}/{recipeRunId}} folder.
         *
         * @param organization The organization in which we are looking for results
         * @param repositorySpec Identification of the repository we're checking for results
         * @param recipeRunId A unique identifier for the local Moderne CLI run
         * @return {@code true} if the repository is found and results are found
         */
        public static boolean repositoryHasRecipeRun(Organization<Partition> organization,
                                                     RepositorySpec<Partition> repositorySpec,
                                                     String recipeRunId) {

            // These are used to compare having no partition and not having "base" as a partition, in the materialized
            // ids.
            // i.e., RepositoryId(group/name/branch/parent,"base") -> old RepositoryId(group/name/branch/parent)
            RepositoryId baseRepositoryId = repositorySpec.getId().withoutPartition();

            // Partitions are ignored when matching, so a fix.patch in any partition of the same
            // repository counts.
            for (RepositorySpec<Partition> spec : organization.getRepositories()) {
                if (spec.getId().withoutPartition().equals(baseRepositoryId)) {
                    Partition partition = spec.getMaterialized();
                    Path runDir = partition.commandOutputDir(Run, recipeRunId);
                    Path patch = runDir.resolve("fix.patch");
                    if (Files.exists(patch)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public @Nullable URI latestPublicationUri() {
            LstJarFile latestBuild = latestBuild();
            return latestBuild != null ? latestBuild.getPublishedUri() : null;
        }

        public @Nullable Instant latestPublishedInstant() {
            LstJarFile latestBuild = latestBuild();
            return latestBuild != null ? latestBuild.getPublishedInstant() : null;
        }

        /**
         * Retrieve the LST.jar file produced by 'mod build' in the latest build folder (by name)
         * from the CLI repository's build directory in {@code .moderne/build}.
         * @return The LST.jar file of the latest build, or null if there is none or it is corrupted.
         */
        public @Nullable LstJarFile latestBuild() {
            File latestBuildFolder = null;
            File latestLstJar = null;
            Path buildDir = commandBaseOutputDir(Build);
            if (!Files.exists(buildDir)) {
                return null;
            }
            // Picks the greatest-named build folder that contains a jar. A newer folder without a
            // jar is passed over, so an older successful build can still be returned.
            for (File build : requireNonNull(buildDir.toFile().listFiles())) {
                if (build.isDirectory()) {
                    if (latestBuildFolder == null || latestBuildFolder.getName().compareTo(build.getName()) < 0) {
                        // Found a folder that is more recent.
                        if (build.exists() && build.isDirectory()) {
                            // Last build attempt is successful if there is an LST jar.  Technically, there should only be one jar
                            // but "latest lst jar" is plenty good since we are only checking to see if the build is successful.
                            // If the last jar is complete and valid, the build was successful.
                            for (File buildArtifact : requireNonNull(build.listFiles())) {
                                if (!buildArtifact.isDirectory() && buildArtifact.getName().endsWith(".jar")) {
                                    // If a folder holds several jars, the last one listed wins,
                                    // and listing order is not specified.
                                    latestLstJar = buildArtifact;
                                    latestBuildFolder = build;
                                }
                            }
                        }
                    }
                }
            }
            try {
                // A corrupted jar yields null; the next older build is not tried.
                return latestLstJar == null ? null : LstJarFile.load(latestLstJar.toPath());
            } catch (LstJarFile.CorruptedLstException ignored) {
                return null;
            }
        }

        /**
         * The list returned from the cache is the same instance for every caller.
         */
        public List<DataTableFile> dataTables(String runId) {
            List<DataTableFile> cached = dataTablesCache.get(runId);
            if (cached != null) {
                return cached;
            }

            Path datatables = commandOutputDir(Run, runId).resolve("datatables");
            if (!Files.exists(datatables) || !Files.isDirectory(datatables)) {
                return emptyList();
            }

            File[] files = datatables.toFile().listFiles();
            if (files == null) {
                return emptyList();
            }

            List<DataTableFile> result = new ArrayList<>();
            boolean anySkipped = false;
            for (File file : files) {
                if (!file.isFile() || !file.getName().endsWith(".csv.gz")) {
                    continue;
                }
                Path path = file.toPath();
                DataTableDescriptor descriptor;
                try (InputStream raw = Files.newInputStream(path); InputStream in = new GZIPInputStream(raw)) {
                    descriptor = CsvDataTableStore.readDescriptor(in);
                } catch (IOException e) {
                    System.err.println("WARNING: Skipped " + path + ": " + e.getMessage());
                    anySkipped = true;
                    continue;
                }
                if (descriptor == null) {
                    System.err.println("WARNING: Skipped " + path + ": missing or malformed metadata headers");
                    anySkipped = true;
                    continue;
                }
                result.add(new DataTableFile(path, descriptor));
            }
            // Results are cached only when no file was skipped, so unreadable or incomplete tables
            // are read again on the next call. An absent directory is not cached either.
            if (!anySkipped) {
                dataTablesCache.put(runId, result);
            }
            return result;
        }

        /**
         * Retrieve the latest directory (by name) produced by the given command in
         * {@code .moderne/{command}/{partition}}
         * @return The latest directory, or null if there is none
         */
        public @Nullable Path latestCommandOutputDir(ModCommand command) {
            return getLatestSubdirectoryByName(commandBaseOutputDir(command));
        }

        public @Nullable String latestCommandId(ModCommand command) {
            Path path = latestCommandOutputDir(command);
            return path != null ? path.getFileName().toString() : null;
        }

        public Path commandBaseOutputDir(ModCommand command) {
            // For example, Run with partition "base" gives .moderne/run/base. With no partition
            // name, the command directory is used directly.
            Path outputDir = directory.dotModerne().resolve(command.name().toLowerCase());
            if (name != null) {
                outputDir = outputDir.resolve(name);
            }
            return outputDir;
        }

        public Path commandOutputDir(ModCommand command, String commandId) {
            // The legacy layout .moderne/run/{runId}/{partition} takes precedence when it exists.
            // Otherwise the result is .moderne/run/{partition}/{runId}.
            if (command == Run) {
                Path legacyRunDir = legacyRecipeRunDir(commandId);
                if (Files.exists(legacyRunDir)) {
                    return legacyRunDir;
                }
            }
            return commandBaseOutputDir(command).resolve(commandId);
        }

        /**
         * @deprecated Legacy layout of recipe run output, where the partition name is nested
         * below the run id.
         */
        @Deprecated
        private Path legacyRecipeRunDir(String runId) {
            Path runDir = directory.dotModerne().resolve(Run.name().toLowerCase()).resolve(runId);
            if (name != null) {
                runDir = runDir.resolve(name);
            }
            return runDir;
        }
    }

    @Value
    public static final class DataTableFile {
        Path path;
        DataTableDescriptor descriptor;

        public String getName() {
            return descriptor.getName();
        }

        public String getInstanceName() {
            return descriptor.getInstanceName();
        }

        public @Nullable String getGroup() {
            return descriptor.getGroup();
        }
    }

    /**
     * Constant names, lower-cased, become directory names under .moderne. Renaming a constant
     * moves where its output is read and written.
     */
    public enum ModCommand {
        Add,
        Apply,
        Build,
        Checkout,
        Commit,
        Exec,
        Factory,
        Publish,
        Push,
        Run,
        Search,
        Sync
    }
}

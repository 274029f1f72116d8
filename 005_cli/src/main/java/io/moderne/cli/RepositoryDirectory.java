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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.ignore.IgnoreNode;
import org.eclipse.jgit.lib.Repository;
import org.dorlerio.marker.ci.BuildEnvironment;

import static io.moderne.cli.RepositoryDirectory.ModCommand.Build;
import static io.moderne.cli.RepositoryDirectory.ModCommand.Run;
import static java.util.stream.Collectors.toSet;

@RequiredArgsConstructor
public class RepositoryDirectory {
    /**
     * Read once from the environment when the class loads; may be null.
     */
    public static final @Nullable BuildEnvironment BUILD_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    private static final Set<String> EXCLUDED_BY_DEFAULT = Stream.of(
        "target", "build", "bin", "out",
        "CVS", "SCCS", "vssver.scc",
        "docker",
        "node_modules", "vendor").collect(toSet());

    @Getter
    private final Path rootDir;

    /**
     * A lazily loaded JGit repository.
     * It is only opened when an operation actually needs it.
     */
    @SuppressWarnings("TransientFieldNotInitialized")
    private transient volatile @Nullable AtomicReference<Repository> jgitRepository;

    /** Per-directory cache of parsed {@code .gitignore} files. */
    private final Map<Path, Optional<IgnoreNode>> ignoreNodeCache = new ConcurrentHashMap<>();

    /** Cached parse of {@code .git/info/exclude}. */
    private volatile @Nullable Optional<IgnoreNode> infoExcludeNode;

    /** Lazily loaded set of all tracked paths, kept sorted for prefix probes. */
    private volatile @Nullable NavigableSet<String> trackedPaths;

    private final Object trackedPathsLock = new Object();

    /**
     * Only the last name element is checked, for example "foo~", "#foo#", "%foo%" or ".git".
     */
    public static boolean directoryExcludedByDefault(Path dir) {
        String name = dir.getFileName().toString();
        return EXCLUDED_BY_DEFAULT.contains(name) ||
               // Exclude hidden dirs by default (but also filter out common editor backup file patterns).
               name.startsWith(".") ||
               name.endsWith("~") ||
               (name.startsWith("#") && name.endsWith("#")) ||
               (name.startsWith("%") && name.endsWith("%"));
    }

    public Path dotModerne() {
        Path p = rootDir.resolve(".moderne");
        // Every call, including the ones made through batchDir() and commandBaseOutputDir(),
        // updates .git/info/exclude when rootDir is a git repository.
        excludeDotModerne();
        return p;
    }

    public void excludeDotModerne() {
        GitInfoExclude gitInfoExclude = new GitInfoExclude(rootDir);
        try {
            if (isGitRepository()) {
                // Ignores everything under .moderne except moderne.yml and the context directory.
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
     * Drop all lazily-loaded JGit state, so that subsequent gitignore checks observe
     * the current state of the working tree on disk.
     */
    public void clearGitRepository() {
        jgitRepository = null;
        ignoreNodeCache.clear();
        infoExcludeNode = null;
        trackedPaths = null;
    }

    /**
     * Discard the cached parsed form of a single gitignore file, so the next call re-parses from disk.
     * Use this when a specific gitignore was edited.
     */
    public void invalidateGitignore(Path gitignoreOrExclude) {
        // A .gitignore is keyed by its parent directory, as in ignoreNodeCache. Any file named
        // "exclude" inside a directory named "info" resets the single cached exclude node. Other
        // file names change nothing.
        String name = gitignoreOrExclude.getFileName().toString();
        if (".gitignore".equals(name)) {
            Path parent = gitignoreOrExclude.getParent();
            if (parent != null) {
                ignoreNodeCache.remove(parent);
            }
        } else if ("exclude".equals(name) && gitignoreOrExclude.getParent() != null &&
                   "info".equals(gitignoreOrExclude.getParent().getFileName().toString())) {
            infoExcludeNode = null;
        }
    }

    public @Nullable Repository getGitRepository() {
        // The AtomicReference holds a possibly-null Repository, so "not a git repository" is also
        // cached. A null field means not looked up yet.
        if (jgitRepository == null) {
            jgitRepository = new AtomicReference<>(getGitRepository(rootDir));
        }
        return Objects.requireNonNull(jgitRepository).get();
    }

    private static @Nullable Repository getGitRepository(Path rootDir) {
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
     * Find the root directory of a git repository for the given path.
     * <p>
     * This searches for a .git directory or .git file (which indicates a git worktree).
     * </p>
     *
     * @param path the path to start searching from
     * @return the git root directory, or null if not in a git repository
     */
    public static @Nullable Path findGitRoot(Path path) {
        // Normalizing first means the getParent() walk goes up through real ancestors until the
        // filesystem root.
        Path current = path.toAbsolutePath().normalize();
        while (current != null) {
            Path gitDir = current.resolve(".git");
            if (Files.exists(gitDir)) {
                // .git can be a directory (normal repo) or a file (worktree)
                if (Files.isDirectory(gitDir)) {
                    // Verify it's actually a git repository
                    if (isGitRepository(current)) {
                        // A .git directory that JGit cannot open is skipped, and the search goes
                        // on in the parent.
                        return current;
                    }
                } else if (Files.isRegularFile(gitDir)) {
                    // Worktree - .git file contains path to actual git dir
                    try {
                        // A .git file counts only if it starts with "gitdir:"; any other content
                        // means the search keeps going up.
                        String content = new String(Files.readAllBytes(gitDir)).trim();
                        if (content.startsWith("gitdir:")) {
                            // For worktrees, the root is where .git file is
                            return current;
                        }
                    } catch (IOException ignored) {
                        // Continue searching
                    }
                }
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Returns {@code true} if the given path is matched by {@code .gitignore} or
     * {@code .git/info/exclude}. Tracked files (in the git index) are never considered ignored,
     * matching git's behavior of only ignoring untracked files.
     * <p>
     * This implementation evaluates {@code .gitignore} files in pure Java without running
     * {@code git}. It does not consider a global {@code core.excludesFile}.
     * </p>
     */
    public boolean isGitIgnored(Path path) {
        Repository gitRepo = getGitRepository();
        if (gitRepo == null) {
            return false;
        }

        // Path.startsWith compares whole name elements, so "/repo2" is not inside "/repo".
        if (path.equals(rootDir) || !path.startsWith(rootDir)) {
            // The repo root itself is never ignored. Paths outside the repo also can't be.
            return false;
        }

        Path relPath = rootDir.relativize(path);
        if (relPath.toString().isEmpty()) {
            return false;
        }
        String relPathSlashes = toSlashPath(relPath);

        // Tracked files are never considered ignored (matches `git status --ignored`).
        if (isTrackedInIndex(gitRepo, relPathSlashes)) {
            return false;
        }

        // A path is gitignored only if one of its *ancestor directories* (or itself) is matched
        // by a `.gitignore` before any matching negation from another ancestor. Git does not
        // allow re-including a file when its parent directory has already been excluded.
        boolean leafIsDir = Files.isDirectory(path);
        Path currentDir = rootDir;
        int segCount = relPath.getNameCount();
        // Checks every ancestor from the top down. For rootDir/a/b/c.txt it tests a, then a/b,
        // then a/b/c.txt, and stops at the first one that is ignored, because git cannot
        // re-include anything under an excluded directory.
        for (int i = 0; i < segCount; i++) {
            Path segment = currentDir.resolve(relPath.getName(i));
            // Every segment before the leaf must be a directory; only the leaf is checked on disk.
            boolean segmentIsDir = i < segCount - 1 || leafIsDir;
            if (isMatchedByGitignoreRules(segment, segmentIsDir)) {
                return true;
            }
            currentDir = segment;
        }
        return false;
    }

    /**
     * Apply the per-directory gitignore stack and {@code .git/info/exclude} to a single path.
     * Caller is responsible for filtering out tracked/git paths.
     */
    private boolean isMatchedByGitignoreRules(Path path, boolean isDir) {
        // Walks from the path's own directory up to rootDir. The first .gitignore that gives a
        // definite answer wins, so a deeper file overrides a shallower one. Each pattern is
        // matched against the path relative to that .gitignore's directory. .git/info/exclude is
        // consulted only when no .gitignore decided.
        Path dir = path.getParent();
        while (dir != null && dir.startsWith(rootDir)) {
            IgnoreNode node = getIgnoreNodeFor(dir).orElse(null);
            if (node != null) {
                IgnoreNode.MatchResult r = node.isIgnored(toSlashPath(dir.relativize(path)), isDir);
                if (r == IgnoreNode.MatchResult.IGNORED) {
                    return true;
                }
                if (r == IgnoreNode.MatchResult.NOT_IGNORED) {
                    return false;
                }
            }
            // Stops at the repo root so that no .gitignore above the repository is read.
            if (dir.equals(rootDir)) {
                break;
            }
            dir = dir.getParent();
        }
        IgnoreNode infoNode = getInfoExcludeNode().orElse(null);
        if (infoNode != null) {
            IgnoreNode.MatchResult r = infoNode.isIgnored(toSlashPath(rootDir.relativize(path)), isDir);
            return r == IgnoreNode.MatchResult.IGNORED;
        }
        return false;
    }

    private Optional<IgnoreNode> getIgnoreNodeFor(Path dir) {
        // Missing .gitignore files are cached as Optional.empty(), so they are not probed again
        // until invalidateGitignore() or clearGitRepository().
        return ignoreNodeCache.computeIfAbsent(dir, RepositoryDirectory::loadIgnoreNode);
    }

    private Optional<IgnoreNode> getInfoExcludeNode() {
        // If two threads race here, both parse the same file and store an equivalent result.
        Optional<IgnoreNode> cached = infoExcludeNode;
        if (cached != null) {
            return cached;
        }
        Path excludeFile = rootDir.resolve(".git").resolve("info").resolve("exclude");
        Optional<IgnoreNode> loaded = loadIgnoreNodeFromFile(excludeFile);
        infoExcludeNode = loaded;
        return loaded;
    }

    private static Optional<IgnoreNode> loadIgnoreNode(Path dir) {
        return loadIgnoreNodeFromFile(dir.resolve(".gitignore"));
    }

    private static Optional<IgnoreNode> loadIgnoreNodeFromFile(Path file) {
        // Both a missing file and an unreadable one count as having no rules.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file)) {
            IgnoreNode node = new IgnoreNode();
            node.parse(in);
            return Optional.of(node);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Check whether the given relative path is part of the git index. If so, this path is "tracked"
     * and so is not ignored (matching git behavior). A directory is also considered tracked if any
     * tracked path lies beneath it (the comparison is done with a trailing "/" suffix appended).
     */
    private boolean isTrackedInIndex(Repository repo, String relPath) {
        // Double-checked lazy load: the volatile field is read once into a local, and the index is
        // read at most once per reset because the load happens under the lock.
        NavigableSet<String> tracked = trackedPaths;
        if (tracked == null) {
            synchronized (trackedPathsLock) {
                tracked = trackedPaths;
                if (tracked == null) {
                    tracked = loadTrackedPaths(repo);
                    trackedPaths = tracked;
                }
            }
        }
        if (tracked.contains(relPath)) {
            return true;
        }
        // Treat a directory that contains any tracked path as tracked.
        String prefix = relPath + "/";
        // The set is sorted, so every entry that starts with the prefix sorts together, and the
        // smallest entry at or above the prefix is one of them if any exist. For example, with
        // tracked {"a/b.txt", "ab.txt"} and relPath "a", the prefix "a/" has ceiling "a/b.txt", so
        // "a" counts as tracked; "ab.txt" never matches because the slash is part of the prefix.
        String ceil = tracked.ceiling(prefix);
        return ceil != null && ceil.startsWith(prefix);
    }

    private static NavigableSet<String> loadTrackedPaths(Repository repo) {
        try {
            DirCache cache = repo.readDirCache();
            NavigableSet<String> paths = new TreeSet<>();
            for (int i = 0; i < cache.getEntryCount(); i++) {
                paths.add(cache.getEntry(i).getPathString());
            }
            return paths;
        } catch (IOException e) {
            // An unreadable index gives an empty set, and that set is cached, so no path counts as
            // tracked until clearGitRepository().
            return Collections.emptyNavigableSet();
        }
    }

    private static String toSlashPath(Path p) {
        return p.toString().replace(File.separatorChar, '/');
    }

    /**
     * Constant names are lower-cased into directory names under .moderne, so renaming a constant
     * changes where output is read and written.
     */
    public enum ModCommand {
        // Verbs, imperative
        Add,
        Apply,
        Build,
        Checkout,
        Commit,
        Exec,
        // Noun
        Factory,
        // Verbs
        Publish,
        Push,
        // Verb
        Run,
        Search,
        Sync
    }

    @Getter
    @RequiredArgsConstructor
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    public static class Partition {
        @EqualsAndHashCode.Include
        private final RepositoryDirectory directory;
        @EqualsAndHashCode.Include
        private final @Nullable String name;

        private final Map<String, List<DataTableFile>> dataTablesCache = new ConcurrentHashMap<>();

        /**
         * Only names in the random id format count. The latest one is the greatest name in natural
         * Path order. A missing dir gives null; any other I/O error is rethrown unchecked.
         */
        private static @Nullable Path getLatestSubdirectoryByName(Path dir) {
            try (Stream<Path> subdirs = Files.list(dir)) {
                return subdirs
                        .filter(Files::isDirectory)
                        .filter(p -> IdGenerator.isRandomIdFormat(p.getFileName().toString()))
                        .max(Comparator.naturalOrder())
                        .orElse(null);
            } catch (NoSuchFileException e) {
                return null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Repositories are matched by id without the partition, so a run in any partition of the
         * same repository counts if it produced fix.patch.
         */
        public static boolean repositoryHasRecipeRun(Organization<Partition> organization, RepositorySpec<Partition> repositorySpec, String recipeRunId) {
            RepositoryId baseRepositoryId = repositorySpec.getId().withoutPartition();
            for (RepositorySpec<Partition> spec : organization.getRepositories()) {
                // Find the base repository (which may not be in the current partition)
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
            BuildOutput latestBuild = latestBuild();
            return latestBuild == null ? null : latestBuild.getPublishedUri();
        }

        public @Nullable Instant latestPublishedInstant() {
            BuildOutput latestBuild = latestBuild();
            return latestBuild == null ? null : latestBuild.getPublishedInstant();
        }

        public @Nullable BuildOutput latestBuild() {
            Path buildDir = commandBaseOutputDir(Build);
            if (!Files.exists(buildDir)) {
                return null;
            }

            File latestBuild = null;
            // The latest build is the directory with the lexicographically greatest name that
            // holds scm.properties.
            for (File build : Objects.requireNonNull(buildDir.toFile().listFiles())) {
                if (build.isDirectory() && new File(build, "scm.properties").exists() &&
                    (latestBuild == null || latestBuild.getName().compareTo(build.getName()) < 0)) {
                    latestBuild = build;
                }
            }

            return latestBuild == null ? null : BuildOutput.load(latestBuild.toPath());
        }

        public List<DataTableFile> dataTables(String runId) {
            // Results are cached only when every file was read, so a skipped file is retried on
            // the next call. Missing directories are not cached either.
            List<DataTableFile> cached = dataTablesCache.get(runId);
            if (cached != null) {
                return cached;
            }
            Path datatables = commandOutputDir(Run, runId).resolve("datatables");
            if (!Files.exists(datatables) || !Files.isDirectory(datatables)) {
                return Collections.emptyList();
            }
            java.io.File[] files = datatables.toFile().listFiles();
            if (files == null) {
                return Collections.emptyList();
            }
            List<DataTableFile> result = new java.util.ArrayList<>();
            boolean anySkipped = false;
            for (java.io.File file : files) {
                if (!file.isFile() || !file.getName().endsWith(".csv.gz")) {
                    continue;
                }
                Path path = file.toPath();
                org.dorlerio.config.DataTableDescriptor descriptor;
                try (InputStream raw = Files.newInputStream(path);
                     InputStream in = new java.util.zip.GZIPInputStream(raw)) {
                    descriptor = org.dorlerio.CsvDataTableStore.readDescriptor(in);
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
            if (!anySkipped) {
                dataTablesCache.put(runId, result);
            }
            return result;
        }

        public @Nullable Path latestCommandOutputDir(ModCommand command) {
            return getLatestSubdirectoryByName(commandBaseOutputDir(command));
        }

        public @Nullable String latestCommandId(ModCommand command) {
            Path path = latestCommandOutputDir(command);
            return path != null ? path.getFileName().toString() : null;
        }

        public Path commandBaseOutputDir(ModCommand command) {
            // The lower-cased enum name becomes the directory name, for example Run gives
            // .moderne/run/<partition>.
            Path outputDir = directory.dotModerne().resolve(command.name().toLowerCase());
            if (getName() != null) {
                return outputDir.resolve(getName());
            }
            return outputDir;
        }

        public Path commandOutputDir(ModCommand command, String commandId) {
            // For Run, the legacy layout .moderne/run/<runId>/<partition> is preferred when it
            // exists over .moderne/run/<partition>/<runId>.
            if (command == Run) {
                Path legacyRunDir = legacyRecipeRunDir(commandId);
                if (Files.exists(legacyRunDir)) {
                    return legacyRunDir;
                }
            }
            return commandBaseOutputDir(command).resolve(commandId);
        }

        /**
         * Older layout of recipe run output, where the partition name was nested below the run id.
         * Still consulted so that runs written in that layout can be found.
         */
        @Deprecated
        private Path legacyRecipeRunDir(String runId) {
            Path runDir = directory.dotModerne().resolve(Run.name().toLowerCase()).resolve(runId);
            if (getName() != null) {
                runDir = runDir.resolve(getName());
            }
            return runDir;
        }
    }

    @Value
    public static class DataTableFile {
        Path path;
        org.dorlerio.config.DataTableDescriptor descriptor;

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
}

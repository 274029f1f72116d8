/*
 * Models one repository checkout on disk. It pairs the root directory with an optional JGit
 * repository handle, git provenance metadata and an optional build partition. Working directories
 * under .moderne (build, run, exec) are created when first asked for, and every dotModerne call
 * also makes sure git's info/exclude hides those files. latestBuild, latestBuildLog and latestRun
 * treat the subdirectory with the greatest name as the newest. getPartitions makes one copy of the
 * repository per partition through withPartition, so paths that depend on the partition follow its
 * name.
 */
package io.moderne.cli;

import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.GitInfoExclude;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.With;

import org.jspecify.annotations.Nullable;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeIterator;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;

@Data
@AllArgsConstructor
public class Repository {
    /**
     * Read once from the process environment variables and shared by every instance; refresh
     * passes it when re-reading provenance.
     */
    public static final BuildEnvironment BUILD_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    /**
     * Exact names matched against the last path segment only; patterns such as dot-prefixed or
     * emacs-style names are tested separately below.
     */
    private static final Set<String> EXCLUDED_BY_DEFAULT = Stream.of(
            "target",
            "build",
            "bin",
            "out",
            "CVS", "SCCS", "vssver.scc", // odd source control systems
            "docker",
            "node_modules", "vendor" // package manager vendored source
    ).collect(Collectors.toSet());

    /**
     * Judges only the final name component, so "a/b/build" is excluded because its name is
     * "build", ".idea" because of the leading dot, and "#notes#" because of the paired hashes.
     */
    public static boolean directoryExcludedByDefault(Path dir) {
        String dirName = dir.getFileName().toString();
        return dirName.startsWith(".") || // includes .git, .gradle, .idea etc.
               dirName.endsWith("~") ||
               (dirName.startsWith("#") && dirName.endsWith("#")) || // emacs leftovers
               (dirName.startsWith("%") && dirName.endsWith("%")) || // emacs leftovers
               EXCLUDED_BY_DEFAULT.contains(dirName);
    }

    private final Path rootDir;

    /**
     * Null when rootDir cannot be opened as a git repository; isGitIgnored then answers false for
     * everything.
     */
    private final org.eclipse.jgit.lib.@Nullable Repository gitRepo;

    /**
     * Not final so that refresh can replace it. When null, toAnsi, toString, getOrganizationName
     * and getBranch fall back to the directory or to null.
     */
    private GitProvenance gitProvenance;

    /**
     * withPartition returns a new Repository that shares every other field and carries only a
     * different partition.
     */
    @With
    private @Nullable BuildPartition partition;

    private String wrapperVersion;

    /**
     * When set, refresh keeps the existing provenance instead of recomputing it from the working
     * tree.
     */
    private boolean metadataOnly;
    private boolean noLst;

    public Repository(Path rootDir, GitProvenance gitProvenance) {
        this(rootDir, gitProvenance, false, false);
    }

    public Repository(Path rootDir, GitProvenance gitProvenance, boolean metadataOnly, boolean noLst) {
        // Opens the git repository for rootDir, getting null if the directory is not one.
        this(rootDir, Repository.getRepository(rootDir), gitProvenance, metadataOnly, noLst);
    }

    public Repository(Path rootDir, org.eclipse.jgit.lib.@Nullable Repository gitRepo, GitProvenance gitProvenance, boolean metadataOnly, boolean noLst) {
        this.rootDir = rootDir;
        this.gitRepo = gitRepo;
        this.gitProvenance = gitProvenance;
        this.metadataOnly = metadataOnly;
        this.noLst = noLst;
    }

    /**
     * @return An ANSI prefix for displaying the repository on the command line.
     */
    public String toAnsi() {
        // Without provenance only the directory name is shown. Otherwise the text reads like
        // "acme/widgets!api@main", or "@detached" when no branch is known.
        if (gitProvenance == null) {
            return ModerneColors.Blue.highlight(rootDir.getFileName().toString()) + " (not a git repository)";
        }
        return ModerneColors.Blue.highlight(String.format("%s@%s",
                getRepositoryPath(),
                gitProvenance.getBranch() == null ? "detached" : gitProvenance.getBranch()));
    }

    public @Nullable String getPartitionName() {
        if (partition == null) {
            return null;
        }
        return partition.getName();
    }

    public @Nullable String getOrganizationName() {
        if (gitProvenance == null) {
            return rootDir.getFileName().toString();
        }
        return gitProvenance.getOrganizationName();
    }

    public String getRepositoryPath() {
        String path;
        // A parsed remote path is preferred; without a remote the path is organization plus
        // repository name.
        if (gitProvenance.getGitRemote() != null) {
            path = gitProvenance.getGitRemote().getPath();
        } else {
            String organizationName = getOrganizationName();
            path = organizationName + "/" + gitProvenance.getRepositoryName();
        }

        // A partition is appended after '!', so path "acme/widgets" with partition "api" becomes
        // "acme/widgets!api".
        return path + (getPartitionName() == null ? "" : '!' + getPartitionName());
    }

    @Override
    public String toString() {
        if (gitProvenance == null) {
            return rootDir.toString();
        }
        // Unlike toAnsi, a null branch is concatenated as the text "null".
        return getRepositoryPath() + "@" + gitProvenance.getBranch();
    }

    public Repository refresh() {
        if (!isMetadataOnly()) {
            // Re-reads branch and remote from the working tree and returns this so calls can be
            // chained.
            this.gitProvenance = GitProvenance.fromProjectDirectory(rootDir, Repository.BUILD_ENVIRONMENT, GitRemoteParseService.getParser());
        }
        return this;
    }

    public @Nullable Build2 latestBuild() {
        File latestDir = null;
        File latestJar = null;
        for (File dir : Objects.requireNonNull(buildDir().toFile().listFiles())) {
            // Names are compared as strings, so "10" sorts before "9". A directory is only
            // considered if it sorts after the current best, so the greatest-named directory that
            // holds a jar wins whatever order listFiles returns.
            if (dir.isDirectory() && (latestDir == null || latestDir.getName().compareTo(dir.getName()) < 0)) {
                File candidateDir = dir;
                // With a partition, the jar is looked up in <build>/<name>/<partition>. latestDir
                // still records the outer directory so that later comparisons are made against
                // sibling names.
                if (getPartitionName() != null) {
                    dir = new File(dir, getPartitionName());
                }
                if (dir.exists() && dir.isDirectory()) {
                    for (File child : Objects.requireNonNull(dir.listFiles())) {
                        if (!child.isDirectory() && child.getName().endsWith(".jar")) {
                            latestJar = child;
                            // latestDir moves only when a jar is found, so a newer directory with
                            // no jar does not hide an older one that has a jar.
                            latestDir = candidateDir;
                        }
                    }
                }
            }
        }
        if (latestJar == null) {
            return null;
        }
        return Build2.load(latestJar.toPath());
    }

    public List<Repository> getPartitions() {
        return getPartitions(null);
    }

    public List<Repository> getPartitions(@Nullable List<String> userSuppliedPartitions) {
        // User-supplied names each become a partition with an empty list. Otherwise the configured
        // finder decides, and it must not return null.
        List<BuildPartition> partitions = userSuppliedPartitions == null ?
                Objects.requireNonNull(BuildPartitionConfig.getInstance().getPartitionFinder().findPartitions(this)) :
                userSuppliedPartitions.stream().map(p -> new BuildPartition(p, Collections.emptyList()))
                        .collect(Collectors.toList());

        List<Repository> result = new ArrayList<>(partitions.size());
        for (BuildPartition partition : partitions) {
            result.add(withPartition(partition));
        }
        return result;
    }

    public @Nullable File latestBuildLog() {
        File latestDir = null;
        File latestLog = null;
        for (File dir : Objects.requireNonNull(buildDir().toFile().listFiles())) {
            if (dir.isDirectory() && (latestDir == null || latestDir.getName().compareTo(dir.getName()) < 0)) {
                for (File child : Objects.requireNonNull(dir.listFiles())) {
                    // Only a build.log at the top of each build directory is considered, not
                    // inside partition subdirectories.
                    if (!child.isDirectory() && "build.log".equals(child.getName())) {
                        latestLog = child;
                        latestDir = dir;
                    }
                }
            }
        }
        // An empty log counts as no log.
        if (latestLog == null || latestLog.length() == 0) {
            return null;
        }
        return latestLog;
    }

    public @Nullable String latestRun() {
        File latest = null;
        // The run directory with the greatest name wins, and its name is returned rather than a
        // path.
        for (File run : Objects.requireNonNull(runDir().toFile().listFiles())) {
            if (run.isDirectory() && (latest == null || latest.getName().compareTo(run.getName()) < 0)) {
                latest = run;
            }
        }

        if (latest == null) {
            return null;
        }

        return latest.getName();
    }

    private void ignoreDotModerne() {
        GitInfoExclude gitInfoExclude = new GitInfoExclude(this.rootDir);
        try {
            if (isGitRepository(this.rootDir)) {
                // Patterns hide everything in .moderne except moderne.yml, plus mod, mod.cmd and
                // mod.exe, while keeping directories ending in ".mod".
                gitInfoExclude.addExcludeLines(
                        ".moderne/*",
                        "!.moderne/moderne.yml",
                        "mod",
                        "!*.mod/",
                        "mod.cmd",
                        "mod.exe"
                );
            }
        } catch (Exception e) {
            // Any failure, including reopening the repository in isGitRepository, becomes a
            // CommandException.
            throw new CommandException("Unable to add .moderne folder to .git/info/exclude in repository " + toAnsi(), e);
        }
    }

    public Path dotModerne() {
        Path dir = rootDir.resolve(".moderne");
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new CommandException("Unable to create .moderne directory for repository " + toAnsi(), e);
            }
        }

        // This runs on every call, even when the directory already exists, so info/exclude is
        // re-checked each time.
        ignoreDotModerne();

        return dir;
    }

    public Path buildDir() {
        return mkdir(dotModerne().resolve("build"));
    }

    public Path recipeRunDir(String runId) {
        // Unlike runDir, this path is not created. Run "r1" with partition "api" gives
        // .moderne/run/r1/api.
        Path result = runDir().resolve(runId);
        if (getPartitionName() != null) {
            result = result.resolve(getPartitionName());
        }
        return result;
    }

    public Path runDir() {
        return mkdir(dotModerne().resolve("run"));
    }

    public Path execDir() {
        return mkdir(dotModerne().resolve("exec"));
    }

    public Path mkdir(Path path) {
        if (!Files.exists(path)) {
            try {
                // Parent directories are created as well; an existing directory is returned
                // unchanged.
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new CommandException("Unable to create " + path + " directory for repository " + toAnsi());
            }
        }
        return path;
    }

    private static org.eclipse.jgit.lib.@Nullable Repository getRepository(Path rootDir) {
        // Git.open throws IOException when the directory is not a repository, and that case maps
        // to null.
        try (Git git = Git.open(rootDir.toFile())) {
            return git.getRepository();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isGitRepository(Path rootDir) {
        return getRepository(rootDir) != null;
    }

    /**
     * @param absSrcPath Absolute path to a source directory or file contained in the repository.
     * @return true if the source directory or file is git-ignored, otherwise false.
     */
    public boolean isGitIgnored(Path absSrcPath) {
        // Walks the working tree from the root, descending only into directories on the way to
        // subPath, and reports the ignore state of the matching entry.
        if (gitRepo == null) {
            return false;
        }

        String subPath = rootDir.relativize(absSrcPath).toString();
        // An empty relative path means the repository root itself, which is never reported as
        // ignored.
        if (subPath.isEmpty()) {
            return false;
        }

        try (TreeWalk walk = new TreeWalk(gitRepo)) {
            walk.addTree(new FileTreeIterator(gitRepo));
            // For "a/b/c" the filter lets through "a" and "a/b", which are entered as subtrees,
            // until "a/b/c" matches exactly.
            walk.setFilter(PathFilterGroup.createFromStrings(subPath));

            while (walk.next()) {
                WorkingTreeIterator tree = walk.getTree(0, WorkingTreeIterator.class);
                if (walk.getPathString().equals(subPath)) {
                    return tree.isEntryIgnored();
                } else if (tree.getEntryFileMode().equals(FileMode.TREE)) {
                    walk.enterSubtree();
                }
            }
            // A path with no entry in the working tree is treated as not ignored.
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public @Nullable String getBranch() {
        // Null both without provenance and when the provenance has no branch.
        if (gitProvenance == null) {
            return null;
        }
        return gitProvenance.getBranch();
    }
}

/*
 * Clones, synchronizes or records metadata for a batch of Git repositories under one target
 * directory, with one request object per repository and branch. cloneRepositories is the driver:
 * it expands a leading "~/", opens a clone or sync log, counts requests that share a remote path,
 * reconciles previously cloned repositories by removing or renaming them, and, when not syncing,
 * rejects conflicting target directories before anything is cloned. Each request then goes through
 * cloneRepository, which returns a CloneResult that drives the progress bar, the success counts
 * and the final summary, and then gets its local build settings applied. Per-request failures are
 * collected rather than stopping the loop, and they are raised together as one CommandException at
 * the end.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Organization;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.commands.git.Pull;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.GitRemote;
import org.dorlerio.internal.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;

/**
 * Describes one repository and branch to clone, along with the build settings to apply once it is
 * in place. The Lombok equals and hashCode cover every field, and requests are used as keys in the
 * failure map built by cloneRepositories.
 */
@EqualsAndHashCode
@ToString
public final class CloneRepositoryRequest {
    private final String uri;
    /**
     * Fallback clone address, tried only when cloning from uri exits non-zero; it is also written
     * into the metadata file.
     */
    private final @Nullable String alternateUri;
    private final @Nullable String branch;
    /**
     * Commit SHA to check out after cloning or pulling; null means the platform has no LST for
     * this repository, see isNoLst.
     */
    private final @Nullable String changeset;
    /**
     * This field and the three that follow, when non-null, are written as local configuration into
     * the repository directory after it has been handled.
     */
    private final @Nullable String java;
    private final @Nullable String jvmOpts;
    private final @Nullable String mavenArgs;
    private final @Nullable String gradleArgs;
    /**
     * Taken from the parsed remote, not from the origin constructor argument.
     */
    private final String origin;
    /**
     * Its path is the directory, relative to cloneInto, that the repository is cloned into, unless
     * several requests share that path.
     */
    private final GitRemote gitRemote;

    public CloneRepositoryRequest(String uri, @Nullable String alternateUri, @Nullable String branch, @Nullable String origin, @Nullable String changeset, @Nullable String java, @Nullable String jvmOpts, @Nullable String mavenArgs, @Nullable String gradleArgs) {
        this.uri = uri;
        this.alternateUri = alternateUri;
        this.branch = branch;
        this.changeset = changeset;
        this.java = java;
        this.jvmOpts = jvmOpts;
        this.mavenArgs = mavenArgs;
        this.gradleArgs = gradleArgs;

        // The origin is registered before parseRemote runs, so it is already in place when uri and
        // alternateUri are parsed.
        if (origin != null) {
            GitRemoteParseService.registerRemote(origin);
        }

        this.gitRemote = GitRemoteParseService.parseRemote(uri, alternateUri);
        this.origin = gitRemote.getOrigin();
    }

    /**
     * A request without a changeset counts as having no LST, and cloneRepository skips it unless
     * cloneIfLstMissing is set.
     */
    private boolean isNoLst() {
        return changeset == null;
    }

    /**
     * Clones all repositories from the given list.
     *
     * @param repositories        The list of repositories to clone.
     * @param command             The command to use for the clone.
     * @param options             The clone options.
     * @param save                Whether to save the repository configuration.
     * @param metadataOnly        Whether to write only the repository metadata instead of cloning.
     * @param cloneIfLstMissing   Whether to clone the repository even if the changeset is missing.
     */
    public static void cloneAll(
            List<CloneRepositoryRequest> repositories,
            CloneCommand command,
            CloneOptions options,
            boolean save,
            boolean metadataOnly,
            boolean cloneIfLstMissing
    ) {
        // Passes no existing repositories, no sync, no organization and no recipe run, so nothing
        // is removed or moved and every request is treated as a fresh clone.
        cloneRepositories(
                repositories,
                command,
                options,
                save,
                metadataOnly,
                cloneIfLstMissing,
                Collections.emptyList(),
                false,
                null,
                null
        );
    }

    /**
     * Clones or synchronizes the given repositories.
     *
     * @param repositories        The list of repositories to clone.
     * @param command             The command to use for the clone.
     * @param options             The clone options.
     * @param save                Whether to save the repository configuration.
     * @param metadataOnly        Whether to write only the repository metadata instead of cloning.
     * @param cloneIfLstMissing   Whether to clone the repository even if the changeset is missing.
     * @param existing            The list of existing repositories.
     * @param sync                Whether to synchronize the repositories.
     * @param organization        This command run's organization, used for recording repositories without an LST.
     * @param recipeRunId         The ID of the recipe run to use for filtering the repositories.
     */
    @SneakyThrows
    public static void cloneRepositories(
            List<CloneRepositoryRequest> repositories,
            StandardCommand command,
            CloneOptions options,
            boolean save,
            boolean metadataOnly,
            boolean cloneIfLstMissing,
            List<Repository> existing,
            boolean sync,
            @Nullable Organization organization,
            @Nullable String recipeRunId
    ) {
        // Metadata-only output needs a changeset, so it cannot be combined with cloning
        // repositories that lack one.
        if (metadataOnly && cloneIfLstMissing) {
            throw new IllegalArgumentException("metadataOnly and cloneIfLstMissing are mutually exclusive");
        }

        //noinspection ConstantConditions
        if (options.cloneInto.toString().startsWith("~/")) {
            // Only a leading "~/" is expanded, for example "~/work" with user.home "/home/u"
            // becomes "/home/u/work"; quoteReplacement keeps any "$" or "\" in the home path
            // literal in the replacement.
            options.cloneInto = Paths.get(options.cloneInto.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }

        Path logPath;
        if (sync) {
            command.printStep("Synchronizing repositories");
            // The log file is created before any git command runs, because every ExecShell and
            // every logged stack trace in this run writes to it.
            logPath = Links.touch(options.cloneInto.resolve("sync.log"));
        } else {
            command.printStep("Cloning repositories");
            logPath = Links.touch(options.cloneInto.resolve("clone.log"));
        }
        command.spec.commandLine().getOut().printf("%s output will be written to %s%n%n", sync ? "Sync" : "Clone", Links.link(logPath));

        // Use LinkedHashMap to preserve insertion order
        Map<CloneRepositoryRequest, Throwable> failures = new LinkedHashMap<>();

        try (IndentProgressBar bar = command.createProgressBar()) {
            // The bar advances once per request in the main loop, so its maximum is the request
            // count.
            bar.setMax(repositories.size());

            // Handle repositories that have the same name (but each have a different branch)
            Map<String, Integer> cloneCounts = new HashMap<>();
            for (CloneRepositoryRequest it : repositories) {
                // Counts requests per remote path; for example, "org/app" requested on main and on
                // dev gives a count of 2, which later places them in "org/app-main" and
                // "org/app-dev".
                cloneCounts.merge(it.gitRemote.getPath(), 1, Integer::sum);
            }

            // Check for repositories that have been deleted from the org
            int removedCount = 0;
            // Directories of existing repositories that are kept; under sync, cloneRepository
            // skips any existing directory that is not in this set.
            LinkedHashSet<String> repositoryNames = new LinkedHashSet<>();
            // Directories that were just renamed to carry a branch suffix, so that the main loop
            // can report the move.
            Set<String> renamedRepositories = new LinkedHashSet<>();
            for (Repository repository : existing) {
                boolean deleted = true;
                String path;
                // When the directory name differs from the last segment of the repository path
                // (for example "org/app" stored in "app-main"), the kept path is rebuilt as
                // "org/app-main" so that it matches the directory the main loop computes.
                if (!repository.getRepositoryPath().endsWith(repository.getRootDir().getFileName().toString())) {
                    path = repository.getRepositoryPath().substring(0, repository.getRepositoryPath().lastIndexOf("/")) + "/" + repository.getRootDir().getFileName();
                } else {
                    path = repository.getRepositoryPath();
                }
                for (CloneRepositoryRequest repositoryToClone : repositories) {
                    try {
                        String name = repositoryToClone.gitRemote.getPath();
                        // Files.isSameFile compares the existing root directory with the
                        // unsuffixed target and with the branch-suffixed target, so that either
                        // layout counts as still requested.
                        boolean exists = Files.exists(options.cloneInto.resolve(name)) && Files.isSameFile(repository.getRootDir(),
                                options.cloneInto.resolve(name));
                        boolean renamedExists = Files.exists(options.cloneInto.resolve(name + "-" + repository.getBranch())) && Files.isSameFile(repository.getRootDir(),
                                options.cloneInto.resolve(name + "-" + repository.getBranch()));

                        // Move the existing repository to the new path
                        if (cloneCounts.get(name) != 1 && exists && Objects.equals(repository.getBranch(), repositoryToClone.branch)) {
                            path = name + "-" + repository.getBranch();
                            Files.move(repository.getRootDir(), options.cloneInto.resolve(path));
                            renamedRepositories.add(path);
                        }

                        // Any matching request keeps the repository; it is deleted only if none of
                        // the requests matched it.
                        if (exists || renamedExists) {
                            deleted = false;
                        }
                    } catch (IOException e) {
                        // could not determine if directories were the same, so keep the repository
                        deleted = false;
                    }
                }
                // The directory is deleted, and the deletion is shown on the bar under the stored
                // path and branch of the repository.
                if (deleted) {
                    bar.intermediateResult(Icons.STEP + " " + formatRepositoryLabel(repository.getRepositoryPath(), repository.getGitProvenance().getBranch()));
                    bar.indent();
                    bar.intermediateResult(Icons.SUCCESS + " Removed");
                    FileUtils.deleteDirectory(repository.getRootDir());
                    bar.unindent();
                    removedCount++;
                } else if (recipeRunId == null ||
                        Files.exists(repository.recipeRunDir(recipeRunId).resolve("fix.patch")) ||
                        Files.exists(repository.recipeRunDir(recipeRunId).resolve("search.patch"))) {
                    repositoryNames.add(path);
                }
            }

            // The whole list is checked before any clone starts, so one conflict aborts the run
            // with nothing cloned; an empty existing directory is allowed.
            if (!sync) {
                for (CloneRepositoryRequest it : repositories) {
                    String name = it.gitRemote.getPath();
                    Path repositoryPath = options.cloneInto.resolve(name);
                    if (Files.exists(repositoryPath)) {
                        // File.list returns null when the path is not a directory, which is how a
                        // plain file in the way is detected.
                        String[] fileNames = repositoryPath.toFile().list();
                        if (fileNames == null) {
                            throw CommandException
                                    .builder("File " + repositoryPath + " exists and is not a directory.")
                                    .suggest("Delete the file and try again").suggest("Clone into a new directory without any existing git repositories that may conflict")
                                    .build();
                        }
                        if (Files.exists(repositoryPath.resolve(".git"))) {
                            throw CommandException
                                    .builder("Repository " + name + " already exists")
                                    .suggest(Ansi.ansi().render("Use @|bold mod git sync moderne|@ to reconcile the state of multiple repositories in a previously cloned organization"))
                                    .suggest("Clone into a new directory without any existing git repositories that may conflict")
                                    .build();
                        } else if (fileNames.length > 0) {
                            throw CommandException
                                    .builder("Directory " + repositoryPath + " exists and is not empty.")
                                    .suggest("Delete the directory and try again")
                                    .suggest("Clone into a new directory without any existing git repositories that may conflict")
                                    .build();
                        }
                    }
                }
            }

            // Collected in request order and passed to buildResultMessage for the sync summary.
            ArrayList<CloneResult> results = new ArrayList<>();

            int successes = 0;
            int notFound = 0;
            // Each request is handled on its own: any Throwable is recorded and the loop moves on
            // to the next request.
            for (CloneRepositoryRequest repositoryRequest : repositories) {
                try {
                    String directory = repositoryRequest.gitRemote.getPath();
                    bar.intermediateResult(Icons.STEP + " " + describeRepository(repositoryRequest));
                    bar.indent();

                    //noinspection ConstantConditions
                    if (cloneCounts.get(directory) > 1) {
                        // If we have multiple repositories with the same path, append the branch to the directory name
                        directory += "-" + repositoryRequest.branch;
                    }

                    Path repositoryPath = options.cloneInto.resolve(directory);

                    CloneResult cloneResult = cloneRepository(sync, repositoryRequest, repositoryNames, options, directory, cloneIfLstMissing, metadataOnly, organization, logPath);

                    // For a renamed repository the move is always reported, and an unchanged
                    // "Already up to date" message is left out so the move is the only line shown.
                    if (renamedRepositories.contains(directory)) {
                        bar.intermediateResult(Icons.SUCCESS + " Moved to include branch name");
                        if (cloneResult.type != CloneResult.Type.UP_TO_DATE) {
                            bar.intermediateResult(cloneResult.message);
                        }
                    } else {
                        bar.intermediateResult(cloneResult.message);
                    }
                    results.add(cloneResult);

                    // SKIPPED and NO_LST have a false success flag, while UPDATED, CLONED,
                    // UP_TO_DATE and HYDRATED count toward successes.
                    if (cloneResult.type.success) {
                        successes++;
                    }
                    if (cloneResult.type == CloneResult.Type.NO_LST) {
                        notFound++;
                    }

                    // Apply build configuration to the cloned repository
                    if (repositoryRequest.java != null) {
                        ConfigKeys.SELECTED_JDK.setLocal(repositoryRequest.java, repositoryPath, save);
                    }
                    if (repositoryRequest.jvmOpts != null) {
                        ConfigKeys.JVM_OPTIONS.setLocal(Collections.singletonList(repositoryRequest.jvmOpts), repositoryPath, save);
                    }
                    if (repositoryRequest.mavenArgs != null) {
                        ConfigKeys.MAVEN_ARGUMENTS.setLocal(Collections.singletonList(repositoryRequest.mavenArgs), repositoryPath, save);
                    }
                    if (repositoryRequest.gradleArgs != null) {
                        ConfigKeys.GRADLE_ARGUMENTS.setLocal(Collections.singletonList(repositoryRequest.gradleArgs), repositoryPath, save);
                    }
                } catch (Throwable t) {
                    // The first failure's message gets a trailing period, if it lacks one, and a
                    // note that its stack trace comes at the end, since failures is still empty at
                    // that point.
                    StringBuilder msg = new StringBuilder(128);
                    msg.append(Icons.FAILURE).append(' ').append(t.getMessage());
                    if (failures.isEmpty()) {
                        if (msg.charAt(msg.length() - 1) != '.') {
                            msg.append('.');
                        }
                        msg.append(" Since this is the first error, its stack trace will be shown at the completion of the run.");
                    }
                    bar.intermediateResult(msg.toString());

                    // Every failure's stack trace goes to the log file, not only the first one.
                    LogUtils.logStackTrace(logPath, "Clone failed with an exception", t);
                    failures.put(repositoryRequest, t);
                }

                // Runs on both the success and the failure path, so indentation stays balanced and
                // the bar advances exactly once per request.
                bar.unindent().step();
            }

            // If every request returned NO_LST, the error points at missing LSTs. An empty request
            // list also lands in that branch, because 0 equals the size of the list.
            if (successes == 0) {
                if (notFound == repositories.size()) {
                    throw new CommandException("No LSTs found in the platform", "Ingest LSTs before running this command",
                            Ansi.ansi().a("Configure the Moderne tenant using ").bold().a("mod config moderne edit").boldOff().toString());
                } else {
                    throw new CommandException("No repositories were cloned");
                }
            }

            // Reached only when at least one request succeeded, since the zero-success case threw
            // above.
            String summary = buildResultMessage(sync, organization, results, successes, notFound, removedCount);
            bar.blankLine().finish(summary);

            if (!failures.isEmpty()) {
                // Failures whose message mentions "not found in Moderne" are passed over, so the
                // cause and stack shown belong to the first other failure, and to none if all of
                // them match.
                Map.@Nullable Entry<CloneRepositoryRequest, Throwable> firstError = failures.entrySet().stream()
                        .filter(e -> e.getValue().getLocalizedMessage() == null || !e.getValue().getLocalizedMessage().contains("not found in Moderne")).findFirst().orElse(null);
                // For example, three failures with one missing LST reads "3 repositories failed to
                // clone." followed by a line "1 had no LST.", plus the line naming the repository
                // whose exception is shown, when there is one.
                CommandException.Builder exceptionBuilder = CommandException.builder(
                        (failures.size() == 1 ? "A repository" : failures.size() + " repositories") + " failed to clone. " +
                                (notFound == 0 ? "" : "\n" + notFound + " had no LST. ") +
                                (firstError == null ? "" : "\nThe exception for the failure on " + describeRepository(firstError.getKey()) + " is shown above."))
                        .cause(firstError == null ? null : firstError.getValue())
                        .partialSuccess(successes > 0)
                        .showCause(firstError != null)
                        .showStack(firstError != null);
                if (notFound > 0) {
                    exceptionBuilder.suggest("Build and publish the missing LSTs first");
                }
                throw exceptionBuilder.build();
            }
        }
    }

    /**
     * Checks are applied in a fixed order: the sync filter, a missing LST, an existing git
     * checkout, the metadata-only path, hydrating a metadata directory, then a fresh git clone.
     * The first check that matches returns the result, and IOExceptions come out unchecked so that
     * the caller records them as a failure.
     */
    @SneakyThrows
    private static CloneResult cloneRepository(
            boolean sync,
            CloneRepositoryRequest repository,
            LinkedHashSet<String> repositories,
            CloneOptions options,
            String directory,
            boolean cloneIfLstMissing,
            boolean metadataOnly,
            @Nullable Organization organization,
            Path logFile
    ) {
        try {
            Path repositoryPath = options.cloneInto.resolve(directory);
            // During sync, an existing directory that was not kept by the reconciliation step (for
            // example, it has no patch for the recipe run) is left as it is.
            if (sync && !repositories.contains(directory)) {
                if (Files.exists(repositoryPath)) {
                    return new CloneResult(
                            CloneResult.Type.SKIPPED,
                            Icons.WARNING + " No results found for recipe run; skipping sync"
                    );
                }
            }

            if (repository.isNoLst() && !cloneIfLstMissing) {
                if (organization != null) {
                    // Repositories without an LST are recorded on the organization under their
                    // remote path and branch.
                    organization.recordRepository(repository.gitRemote.getPath(), repository.branch);
                }
                return new CloneResult(CloneResult.Type.NO_LST, Icons.WARNING + " No LST found");
            }

            // An existing .git directory means a full clone, which is updated in place instead of
            // cloned again.
            if (Files.isDirectory(repositoryPath.resolve(".git"))) {
                if (metadataOnly) {
                    return new CloneResult(
                            CloneResult.Type.SKIPPED,
                            Icons.WARNING + " This repository has a full clone. Downgrading to metadata only is not supported; skipping sync"
                    );
                }
                try (Git git = Git.open(repositoryPath.toFile())) {
                    Ref ref = git.getRepository().exactRef("refs/heads/" + repository.branch);
                    // A pull is needed when the local branch is missing or points at a commit
                    // other than the requested changeset.
                    if (ref == null || !ref.getObjectId().getName().equals(repository.changeset)) {
                        Pull.PullResult pull = Pull.pullRepository(repositoryPath, directory, false, repository.branch, logFile);
                        if (pull.isSkipped()) {
                            return new CloneResult(CloneResult.Type.SKIPPED, pull.getProgressBarMessage());
                        }

                        // The changeset is checked out even when the pull changed something; the
                        // pull's own message then takes priority in the result.
                        boolean checkedOut = checkoutChangeset(options, repository, directory, logFile);
                        if (pull.isUpdated()) {
                            return new CloneResult(CloneResult.Type.UPDATED, pull.getProgressBarMessage());
                        } else if (checkedOut) {
                            // Both SHAs are cut to 7 characters, giving messages such as "Updating
                            // 1a2b3c4..5d6e7f8".
                            String toSha = Objects.requireNonNull(repository.changeset).substring(0, 7);
                            if (ref != null) {
                                String fromSha = Objects.requireNonNull(ref.getObjectId().getName()).substring(0, 7);
                                return new CloneResult(CloneResult.Type.UPDATED, Icons.SUCCESS + " Updating " + fromSha + ".." + toSha);
                            } else {
                                return new CloneResult(CloneResult.Type.UPDATED, Icons.SUCCESS + " Updating to " + toSha);
                            }
                        } else if (pull.getProgressBarMessage() != null) {
                            return new CloneResult(CloneResult.Type.UP_TO_DATE, pull.getProgressBarMessage());
                        }
                        // Without a pull message, continue with the checks below
                    } else {
                        return new CloneResult(CloneResult.Type.UP_TO_DATE, "Already up to date");
                    }
                } catch (IOException e) {
                    throw new CommandException("Failed to read repository " + repositoryPath, e);
                }
            }

            // Metadata-only output writes .moderne/git.properties instead of running git.
            if (metadataOnly) {
                // Called from cloneRepositories, a request without a changeset has already
                // returned NO_LST above, because metadataOnly excludes cloneIfLstMissing; the
                // check keeps changeset non-null for the comparisons below.
                if (repository.changeset == null) {
                    throw new IllegalStateException("Changeset cannot be null for metadata only clone");
                }

                if (sync && Files.exists(repositoryPath)) {
                    // Existing metadata clone: compare the stored changeset
                    try (InputStream is = Files.newInputStream(repositoryPath.resolve(".moderne/git.properties"))) {
                        Properties gitProperties = new Properties();
                        gitProperties.load(is);

                        // A matching stored changeset means nothing to do; any other value causes
                        // the file to be rewritten with the new one.
                        if (repository.changeset.equals(gitProperties.get("changeset"))) {
                            return new CloneResult(CloneResult.Type.UP_TO_DATE, "Already up to date");
                        } else {
                            writeMetadata(repositoryPath, repository);
                            return new CloneResult(CloneResult.Type.UPDATED, Icons.SUCCESS + " Updating the changeset to " + repository.changeset.substring(0, 7));
                        }
                    }
                } else {
                    writeMetadata(repositoryPath, repository);
                    return new CloneResult(CloneResult.Type.CLONED, Icons.SUCCESS + " Metadata cloned");
                }
            }

            // By default the clone goes straight into the target directory; baseClonePathStr is
            // the same location relative to cloneInto, which is git's working directory.
            Path baseClonePath = repositoryPath;
            String baseClonePathStr = directory;
            // A .moderne directory marks an earlier metadata-only clone.
            if (Files.exists(repositoryPath.resolve(".moderne"))) {
                boolean gitPropertiesExists = Files.exists(getGitPropertiesPath(repositoryPath));
                if (sync) {
                    // Under sync, the metadata-only directory is hydrated: git clones into the
                    // empty .moderne/temp-clone, because the target itself is not empty, and the
                    // old git.properties is removed.
                    baseClonePath = Files.createDirectories(repositoryPath.resolve(".moderne/temp-clone"));
                    baseClonePathStr = directory + "/.moderne/temp-clone";
                    Files.deleteIfExists(getGitPropertiesPath(repositoryPath));
                } else {
                    // Not syncing, so leave an existing metadata only clone alone
                    if (gitPropertiesExists) {
                        return new CloneResult(
                                CloneResult.Type.SKIPPED,
                                String.format(Icons.FAILURE + " Unable to clone '%s'. Destination directory contains a metadata only clone", directory)
                        );
                    }
                }
            }

            // git clone refuses a non-empty destination, so this is reported as a skip instead of
            // running git.
            if (Files.exists(baseClonePath)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(baseClonePath)) {
                    if (ds.iterator().hasNext()) {
                        return new CloneResult(
                                CloneResult.Type.SKIPPED,
                                String.format("%s Unable to clone '%s'. Destination directory is not empty", Icons.FAILURE, baseClonePathStr)
                        );
                    }
                }
            }

            // The target path is relative to cloneInto, the working directory of the command.
            // GIT_TERMINAL_PROMPT=0 stops git from waiting for credentials at the terminal, and
            // the 10-minute timeout bounds each attempt.
            ExecShell cloneCmd = new ExecShell("git", options.cloneInto, logFile)
                    .params("clone")
                    .argIf("--branch", () -> repository.branch, repository.branch != null)
                    .arg("--filter", options.filter)
                    .arg("--depth", options.depth)
                    .argIf(() -> "--single-branch", options.singleBranch)
                    .env("GIT_TERMINAL_PROMPT", "0")
                    .params(repository.uri, baseClonePathStr)
                    .timeout(Duration.ofMinutes(10));
            // SSH is put into batch mode only when the user has not set GIT_SSH_COMMAND, so a
            // custom command is kept as it is.
            if (StringUtils.isBlank(System.getenv("GIT_SSH_COMMAND"))) {
                cloneCmd.env("GIT_SSH_COMMAND", "ssh -oBatchMode=yes");
            }
            boolean cloneFailed = cloneCmd.run() != 0;
            // The fallback address is tried once, with the same options, into the same target.
            if (cloneFailed && repository.alternateUri != null) {
                cloneCmd = new ExecShell("git", options.cloneInto, logFile)
                        .params("clone")
                        .arg("--branch", repository.branch)
                        .arg("--filter", options.filter)
                        .arg("--depth", options.depth)
                        .argIf(() -> "--single-branch", options.singleBranch)
                        .env("GIT_TERMINAL_PROMPT", "0")
                        .params(repository.alternateUri, baseClonePathStr)
                        .timeout(Duration.ofMinutes(10));
                if (StringUtils.isBlank(System.getenv("GIT_SSH_COMMAND"))) {
                    cloneCmd.env("GIT_SSH_COMMAND", "ssh -oBatchMode=yes");
                }
                cloneFailed = cloneCmd.run() != 0;
            }
            if (cloneFailed) {
                // cloneCmd holds the last attempt by this point, so the reproduce hint shows the
                // alternate-URI command whenever the fallback ran.
                throw new CommandException(
                        "The clone failed.",
                        "Examine the log output at " + Links.link(logFile),
                        "Reproduce the attempted clone with:\n" + ModerneColors.Grey.highlight(cloneCmd.toString())
                );
            }

            // Runs in the directory git cloned into, which is temp-clone when hydrating.
            checkoutChangeset(options, repository, baseClonePathStr, logFile);

            // Only the hydration path cloned into a separate directory, so only that path needs
            // its files moved.
            if (!baseClonePath.equals(repositoryPath)) {
                // Move the cloned files from `.moderne/temp-clone` to the original directory
                try (Stream<Path> pathStream = Files.list(baseClonePath)) {
                    // Moves each top-level entry, .git included, into the target; an IOException
                    // is wrapped so that it can leave the lambda and reach the catch below.
                    pathStream.forEach(file -> {
                        try {
                            Files.move(file, repositoryPath.resolve(file.getFileName()));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                } catch (Throwable t) {
                    // A failed move is reported as a skip and keeps the throwable, and the temp
                    // directory is left in place.
                    return new CloneResult(CloneResult.Type.SKIPPED, Icons.FAILURE + " Failed to hydrate", t);
                }

                // Delete the temp directory `.moderne/temp-clone`
                FileUtils.deleteDirectory(baseClonePath);
                return new CloneResult(CloneResult.Type.HYDRATED, Icons.SUCCESS + " Converted to full clone");
            }

            return new CloneResult(CloneResult.Type.CLONED, Icons.SUCCESS + " Cloned");
        } catch (IOException e) {
            // Turning IOExceptions into unchecked ones lets cloneRepositories catch them as
            // Throwable and record them against this request.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the summary printed at the end of the bar. Sync runs use the per-type breakdown, and
     * other runs report the success count. Notes on missing LSTs and on the DevCenter
     * configuration are then appended.
     */
    private static String buildResultMessage(boolean sync, @Nullable Organization organization,
                                             ArrayList<CloneResult> results, int successes, int notFound, int removedCount) {
        String finalMessage = "";

        String message;
        if (sync) {
            message = buildSummary(results, removedCount, successes);
        } else if (successes > 0) {
            // For example, a successes value of 1 gives "Cloned 1 repository", and 4 gives "Cloned
            // 4 repositories".
            message = finalMessage + "Cloned " + successes + " repositor" + (successes > 1 ? "ies" : "y");
        } else {
            message = finalMessage + "Failed to clone any repositories";
        }

        // For example, "Cloned 3 repositories" with notFound 2 becomes "Cloned 3 repositories, 2
        // have no LST".
        if (notFound == 1) {
            message += ", 1 has no LST";
        }

        if (notFound > 1) {
            message += ", " + notFound + " have no LST";
        }

        if (organization != null && organization.getDevCenterConfiguration() != null) {
            message += ". Synchronized DevCenter configuration.";
        }

        return message;
    }

    /**
     * Only the first category with a non-zero count is capitalised and followed by the noun; later
     * ones are appended as ", lowercase count". For example, removedCount 2 with skipped 1 gives
     * "Removed 2 repositories, skipped 1". UP_TO_DATE and NO_LST results are not counted here.
     */
    private static String buildSummary(List<CloneResult> results, int removedCount, int successCount) {
        int added = 0;
        int updated = 0;
        int skipped = 0;
        int hydrated = 0;
        for (CloneResult r : results) {
            switch (r.type) {
                case CLONED:
                    added++;
                    break;
                case HYDRATED:
                    hydrated++;
                    break;
                case UPDATED:
                    updated++;
                    break;
                case SKIPPED:
                    skipped++;
                    break;
            }
        }

        String summary = "";
        if (added > 0) {
            summary += "Added " + added + " repositor" + (added > 1 ? "ies" : "y");
        }

        if (updated > 0) {
            summary += (added != 0 ? ", u" : "U") + "pdated " + updated;
            if (added == 0) {
                summary += " repositor" + (updated > 1 ? "ies" : "y");
            }
        }

        if (removedCount > 0) {
            summary += (added == 0 && updated == 0 ? "R" : ", r") + "emoved " + removedCount;
            if (added == 0 && updated == 0) {
                summary += " repositor" + (removedCount > 1 ? "ies" : "y");
            }
        }

        if (skipped > 0) {
            summary += (added == 0 && updated == 0 && removedCount == 0 ? "S" : ", s") + "kipped " + skipped;
            if (added == 0 && updated == 0 && removedCount == 0) {
                summary += " repositor" + (skipped > 1 ? "ies" : "y");
            }
        }

        if (hydrated > 0) {
            summary += (added == 0 && updated == 0 && removedCount == 0 && skipped == 0 ? "H" : ", h") + "ydrated " + hydrated;
            if (added == 0 && updated == 0 && removedCount == 0 && skipped == 0) {
                summary += " repositor" + (hydrated > 1 ? "ies" : "y");
            }
        }

        // When nothing was added, updated, removed, skipped or hydrated, the success count is
        // reported as up to date, for example "3 repositories up to date"; if any category is
        // present, up-to-date repositories are not mentioned.
        if (added + updated + removedCount + skipped + hydrated == 0) {
            summary += (successCount == 1 ? "1 repository" : successCount + " repositories") + " up to date";
        }
        return summary;
    }

    /**
     * This file marks a metadata-only clone. It is written by writeMetadata and checked or deleted
     * by cloneRepository.
     */
    private static Path getGitPropertiesPath(Path repositoryPath) {
        return repositoryPath
                .resolve(".moderne")
                .resolve("git.properties");
    }

    /**
     * Writes or overwrites the metadata file. It creates .moderne first if that is missing, and
     * turns a failure to create it into a CommandException.
     */
    @SneakyThrows
    private static void writeMetadata(Path repositoryPath, CloneRepositoryRequest repositoryRequest) {
        Path filePath = getGitPropertiesPath(repositoryPath);
        if (!Files.exists(filePath.getParent())) {
            try {
                Files.createDirectories(filePath.getParent());
            } catch (IOException e) {
                throw new CommandException("Failed to create " + filePath + ": " + e.getMessage(), e);
            }
        }

        Properties gitProperties = new Properties();
        // The file always gets keys "v" and "no-lst" plus "uri"; alternateUri, changeset and
        // branch are written only when non-null, since Properties does not accept null values.
        gitProperties.put("v", "1");
        gitProperties.put("no-lst",  Boolean.toString(repositoryRequest.isNoLst()));
        gitProperties.put("uri", repositoryRequest.uri);
        if (repositoryRequest.alternateUri != null) {
            gitProperties.put("alternateUri", repositoryRequest.alternateUri);
        }
        if (repositoryRequest.changeset != null) {
            gitProperties.put("changeset", repositoryRequest.changeset);
        }
        if (repositoryRequest.branch != null) {
            gitProperties.put("branch", repositoryRequest.branch);
        }

        try (FileWriter fileWriter = new FileWriter(filePath.toFile())) {
            // Properties.store escapes the values and starts the file with a timestamp comment
            // line.
            gitProperties.store(fileWriter, null);
        }
    }

    /**
     * Moves the local branch onto the requested changeset. It returns false, running nothing, when
     * there is no changeset, and true otherwise, without looking at git's exit codes.
     */
    private static boolean checkoutChangeset(CloneOptions options, CloneRepositoryRequest repositoryRequest, String directory, Path logFile) {
        if (repositoryRequest.changeset == null) {
            return false;
        }

        // Checkout the changeset starting from a detached head, and reset the branch
        Path path = options.cloneInto.resolve(directory);
        new ExecShell("git", path, logFile)
                .params("checkout", repositoryRequest.changeset).run();
        new ExecShell("git", path, logFile)
                .params("branch", "-D", repositoryRequest.branch).run();
        new ExecShell("git", path, logFile)
                .params("checkout", "-b", repositoryRequest.branch).run();
        new ExecShell("git", path, logFile)
                .params("branch", "-u", "origin/" + repositoryRequest.branch).run();
        return true;
    }

    /**
     * Labels a request by its remote path and branch, for example "org/app@main", or only
     * "org/app" when there is no branch.
     */
    private static String describeRepository(CloneRepositoryRequest repositoryRequest) {
        return formatRepositoryLabel(repositoryRequest.gitRemote.getPath(), repositoryRequest.branch);
    }

    private static String formatRepositoryLabel(String directory, @Nullable String branch) {
        return ModerneColors.Blue.highlight(directory + (branch == null ? "" : "@" + branch));
    }

    /**
     * Outcome of handling one request: the type drives the counting and the summary, and the
     * message is the line shown on the progress bar, which may be null.
     */
    private static class CloneResult {
        Type type;

        @Nullable
        String message;

        /**
         * Set only when moving the files of a hydrated clone fails.
         */
        private @Nullable Throwable throwable;

        CloneResult(Type cloned, @Nullable String s) {
            this(cloned, s, null);
        }

        CloneResult(Type cloned, @Nullable String s, @Nullable Throwable t) {
            this.type = cloned;
            this.message = s;
            this.throwable = t;
        }

        @AllArgsConstructor
        enum Type {
            SKIPPED(false),      // Repository was neither cloned nor updated
            NO_LST(false),       // No LST so the repository was not cloned
            UPDATED(true),       // Repository existed and was updated
            CLONED(true),        // New repository was cloned
            UP_TO_DATE(true),    // Also used for metadata only
            HYDRATED(true);      // Clone contained metadata only, now it has been hydrated

            /**
             * Read by cloneRepositories to count a result as a success.
             */
            private final boolean success;
        }
    }
}

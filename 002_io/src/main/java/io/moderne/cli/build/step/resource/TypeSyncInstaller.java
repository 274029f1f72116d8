package io.moderne.cli.build.step.resource;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Utility class for TypeSync installation and git restore logic.
 *
 * TypeSync can modify tracked files during installation, so tracked files
 * are restored after TypeSync runs.
 */
public class TypeSyncInstaller {
    /**
     * bunx is resolved by name through PATH, whereas npx comes from the Node installation as a
     * path.
     */
    private static final String BUNX_EXECUTABLE = "bunx";
    private static final String STASH_MESSAGE = "typesync-temp-stash";

    /**
     * Stash uncommitted changes before TypeSync runs, so that only TypeSync-generated
     * changes are visible after running TypeSync.
     *
     * @param projectPath The project directory (must be a git repository)
     * @param buildLog    Optional build log file
     * @return true if a stash was created, false if working tree was clean
     * @throws CommandException if the path is not a git repository or git stash push fails
     */
    public static boolean stashBeforeTypeSync(Path projectPath, @Nullable Path buildLog) {
        // Only the presence of ".git" is checked. It may be a directory or a file.
        if (!Files.exists(projectPath.resolve(".git"))) {
            throw new CommandException("Not a git repository: " + projectPath);
        }

        String gitStatus = ExecShell.CustomShell.executeGit(projectPath)
                .log(buildLog)
                .params("status", "--porcelain")
                .timeout(Duration.ofSeconds(10))
                .readString();

        // On a clean tree nothing is stashed. The caller must then pass false to
        // restoreAfterInstall.
        if (gitStatus.isEmpty()) {
            return false;
        }

        // -u also stashes untracked files, so files present after TypeSync are its own.
        int stashExitCode = ExecShell.CustomShell.executeGit(projectPath)
                .log(buildLog)
                .params("stash", "push", "-u", "-m", STASH_MESSAGE)
                .timeout(Duration.ofSeconds(30))
                .run();

        if (stashExitCode != 0) {
            throw new CommandException("git stash failed");
        }

        // The result should be passed on as hadStashedChanges.
        return stashWasCreated(projectPath, buildLog);
    }

    /**
     * Run only TypeSync to generate types without running a full install.
     *
     * This method:
     * <ol>
     *   <li>Runs TypeSync via {@code npx typesync} or {@code bunx typesync}</li>
     *   <li>Checks if any tracked files were modified</li>
     *   <li>Does NOT commit changes</li>
     * </ol>
     *
     * @param projectPath The project directory
     * @param buildLog    Optional build log file
     * @param timeout     Timeout for the TypeSync command
     * @param installation Node.js installation to use
     * @return true if the working tree has unstaged changes after TypeSync, false otherwise
     *         (also false when there is no package.json)
     * @throws CommandException if bunx/npx is not found or TypeSync exits with a non-zero exit code
     */
    public static boolean runTypeSyncOnly(Path projectPath, @Nullable Path buildLog, Duration timeout,
                                          NodeInstallation installation) {
        Path packageJson = projectPath.resolve("package.json");
        // Without package.json nothing runs and no git command is issued.
        if (!Files.exists(packageJson)) {
            return false;
        }

        try {
            // Run only TypeSync
            runTypeSync(projectPath, buildLog, timeout, installation);

            // Check if any tracked files were modified by TypeSync.
            int diffExitCode = ExecShell.CustomShell.executeGit(projectPath)
                    .log(buildLog)
                    .params("diff", "--quiet")
                    .timeout(Duration.ofSeconds(5))
                    .run();

            // diffExitCode == 1 means there are unstaged modifications
            return diffExitCode == 1;
        } catch (Exception e) {
            // Reset any partial TypeSync changes on failure
            ExecShell.CustomShell.executeGit(projectPath)
                    .log(buildLog)
                    .params("restore", ".")
                    .timeout(Duration.ofSeconds(5))
                    .run();
            // This compiles without a throws clause because the try block throws only unchecked
            // exceptions. The exit code of the restore above is not checked.
            throw e;
        }
    }

    /**
     * Restore tracked files and optionally pop stash after TypeSync.
     * Always restores tracked files to remove TypeSync's modifications.
     * If we stashed before TypeSync ran, pops those changes back.
     *
     * @param projectPath        The project directory
     * @param buildLog           Optional build log file
     * @param hadStashedChanges  true if we stashed changes before TypeSync ran
     * @throws CommandException if git restore fails
     */
    public static void restoreAfterInstall(Path projectPath, @Nullable Path buildLog, boolean hadStashedChanges) {
        // Restore tracked files to remove TypeSync's modifications
        int restoreExitCode = ExecShell.CustomShell.executeGit(projectPath)
                .log(buildLog)
                .params("restore", ".")
                .timeout(Duration.ofSeconds(30))
                .run();

        // If restore failed, the working tree still has TypeSync's modifications
        if (restoreExitCode != 0) {
            // The stash is not popped on this path, so stashed changes remain in the stash list.
            throw new CommandException("git restore failed");
        }

        // Pop the stash if we had one from stashBeforeTypeSync
        if (hadStashedChanges) {
            // The pop comes after the restore so that stashed changes are not applied onto
            // TypeSync's modifications.
            int popExitCode = ExecShell.CustomShell.executeGit(projectPath)
                    .log(buildLog)
                    .params("stash", "pop")
                    .timeout(Duration.ofSeconds(30))
                    .run();

            // Goes to stderr, not the build log.
            if (popExitCode != 0) {
                // Warn but don't abort the operation
                System.err.println("Warning: git stash pop failed, stash may need manual cleanup");
            }
        }
    }

    /**
     * Run TypeSync in the project.
     *
     * @param projectPath  The project directory
     * @param buildLog     Optional build log file
     * @param timeout      Timeout for the TypeSync command
     * @param installation Node.js installation to use
     * @throws CommandException if bunx/npx is not found or TypeSync fails
     */
    private static void runTypeSync(Path projectPath, @Nullable Path buildLog, Duration timeout,
                                    NodeInstallation installation) {
        // The lock file is checked here only for the error message. Each command builder detects
        // it again on its own.
        boolean hasBunLockFile = LockFileDetector.hasBunLockFile(projectPath);
        Path npxExecutable = installation.getNpxExecutable();

        // Checking the runner first reports a missing runner as "not found" rather than as a
        // TypeSync failure.
        int versionExitCode = getVersionCheckCommand(projectPath, buildLog, npxExecutable, installation.getPathEnv()).run();
        if (versionExitCode != 0) {
            String executable = hasBunLockFile ? BUNX_EXECUTABLE : npxExecutable.toString();
            String packageManager = hasBunLockFile ? "Bun" : "Node.js";
            throw new CommandException(executable + " not found - " + packageManager + " installation may be incomplete");
        }

        // The caller's timeout applies only to this command. The version check has a fixed 30
        // seconds.
        int typeGenExitCode = getTypeSyncCommand(projectPath, timeout, buildLog, npxExecutable, installation.getPathEnv()).run();
        if (typeGenExitCode != 0) {
            throw new CommandException("TypeSync failed with exit code: " + typeGenExitCode);
        }
    }

    /**
     * Build the command to check that the package runner is available.
     * Uses {@code bunx} for Bun projects, {@code npx} for others.
     */
    static ExecShell getVersionCheckCommand(Path projectPath, @Nullable Path logFile, Path npxExecutable, @Nullable String pathEnv) {
        return execCommand(projectPath, LockFileDetector.hasBunLockFile(projectPath), npxExecutable)
                .log(logFile)
                .params("--version")
                .env(OperatingSystem.getPathEnvVarName(), pathEnv)
                .timeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * Select the package runner executable based on whether the project uses Bun.
     */
    private static ExecShell.Builder execCommand(Path projectPath, boolean useBun, Path npxExecutable) {
        return useBun ?
                ExecShell.shellCommand(BUNX_EXECUTABLE, projectPath) :
                ExecShell.shellCommand(npxExecutable, projectPath);
    }

    /**
     * Build the command to run TypeSync.
     * Uses {@code bunx typesync} for Bun projects, {@code npx typesync} for others.
     */
    static ExecShell getTypeSyncCommand(Path projectPath, Duration timeout, @Nullable Path logFile, Path npxExecutable, @Nullable String pathEnv) {
        return execCommand(projectPath, LockFileDetector.hasBunLockFile(projectPath), npxExecutable)
                .log(logFile)
                .params("typesync")
                .env(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .env(OperatingSystem.getPathEnvVarName(), pathEnv)
                .timeout(timeout)
                .build();
    }

    /**
     * Check whether the top entry of {@code git stash list -1} carries STASH_MESSAGE after the stash push.
     * The stash message of the top entry is compared.
     */
    private static boolean stashWasCreated(Path projectPath, @Nullable Path buildLog) {
        String topEntry = ExecShell.CustomShell.executeGit(projectPath)
                .log(buildLog)
                .params("stash", "list", "-1")
                .timeout(Duration.ofSeconds(5))
                .readString();

        // The top entry must carry STASH_MESSAGE, so an older entry is not taken for this one.
        return topEntry.contains(STASH_MESSAGE);
    }
}

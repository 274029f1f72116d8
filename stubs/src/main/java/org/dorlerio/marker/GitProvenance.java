// Stand-in for the outside refactoring engine's GitProvenance marker: reads remote, branch, HEAD commit and
// line-ending settings of the git repository around a directory (through Eclipse JGit).
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.GitRemote;
import org.dorlerio.Tree;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.CoreConfig;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

@Value
public class GitProvenance implements Marker {
    UUID id;
    @Nullable
    String origin;
    @Nullable
    String branch;
    @Nullable
    String change;
    @Nullable
    AutoCRLF autocrlf;
    @Nullable
    EOL eol;
    @Nullable
    GitRemote gitRemote;

    public enum AutoCRLF {
        False, True, Input
    }

    public enum EOL {
        CRLF, LF, Native
    }

    public @Nullable String getRepositoryName() {
        return gitRemote == null ? null : gitRemote.getRepositoryName();
    }

    public @Nullable String getOrganizationName() {
        return gitRemote == null ? null : gitRemote.getOrganization();
    }

    public @Nullable String getRepositoryOrigin() {
        return gitRemote == null ? null : gitRemote.getOrigin();
    }

    public static @Nullable GitProvenance fromProjectDirectory(Path projectDir, @Nullable BuildEnvironment environment) {
        return fromProjectDirectory(projectDir, environment, new GitRemote.Parser());
    }

    public static @Nullable GitProvenance fromProjectDirectory(Path projectDir, @Nullable BuildEnvironment environment,
                                                               GitRemote.Parser remoteParser) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(projectDir.toAbsolutePath().toFile());
        if (builder.getGitDir() == null) {
            return null;
        }
        try (Repository repository = builder.build()) {
            StoredConfig config = repository.getConfig();
            String origin = config.getString("remote", "origin", "url");
            if (origin == null) {
                Set<String> remotes = config.getSubsections("remote");
                if (!remotes.isEmpty()) {
                    origin = config.getString("remote", remotes.iterator().next(), "url");
                }
            }

            String branch = repository.getBranch();
            if (branch != null && ObjectId.isId(branch)) {
                // Detached HEAD, as CI systems check out: take the branch the CI system names.
                branch = environment == null ? null : environment.getBranch();
                if (branch != null && branch.startsWith("origin/")) {
                    branch = branch.substring("origin/".length());
                }
            }

            ObjectId head = repository.resolve("HEAD");
            CoreConfig.AutoCRLF autoCrlf = config.getEnum(ConfigConstants.CONFIG_CORE_SECTION, null,
                    ConfigConstants.CONFIG_KEY_AUTOCRLF, CoreConfig.AutoCRLF.FALSE);
            CoreConfig.EOL eol = config.getEnum(ConfigConstants.CONFIG_CORE_SECTION, null,
                    ConfigConstants.CONFIG_KEY_EOL, CoreConfig.EOL.NATIVE);

            return new GitProvenance(Tree.randomId(), origin, branch, head == null ? null : head.name(),
                    switch (autoCrlf) {
                        case TRUE -> AutoCRLF.True;
                        case INPUT -> AutoCRLF.Input;
                        case FALSE -> AutoCRLF.False;
                    },
                    switch (eol) {
                        case CRLF -> EOL.CRLF;
                        case LF -> EOL.LF;
                        case NATIVE -> EOL.Native;
                    },
                    origin == null ? null : remoteParser.parse(origin));
        } catch (IOException e) {
            return null;
        }
    }
}

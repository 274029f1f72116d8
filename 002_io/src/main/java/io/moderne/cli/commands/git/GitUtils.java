package io.moderne.cli.commands.git;

import lombok.SneakyThrows;

import java.util.Set;

public class GitUtils {
    private GitUtils() {
    }

    @SneakyThrows
    public static boolean hasUncommittedChanges(org.dorlerio.jgit.api.Git git) {
        org.dorlerio.jgit.api.Status status = git.status().call();
        Set<String> uncommittedChanges = status.getUncommittedChanges();
        // Files deleted from the working tree but not staged do not count as uncommitted.
        uncommittedChanges.removeAll(status.getMissing());

        if (!uncommittedChanges.isEmpty()) {
            return true;
        }
        return false;
    }
}

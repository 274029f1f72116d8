/*
 * Holds a static helper for checking Git status, and the private constructor keeps the class from
 * being instantiated.
 */
package io.moderne.cli.commands.git;

import lombok.SneakyThrows;

import java.util.Set;

import org.eclipse.jgit.api.errors.GitAPIException;

public class GitUtils {
    private GitUtils() {
    }

    @SneakyThrows
    public static boolean hasUncommittedChanges(org.eclipse.jgit.api.Git git) throws GitAPIException {
        org.eclipse.jgit.api.Status status = git.status().call();
        Set<String> uncommittedChanges = status.getUncommittedChanges();
        // Files missing from the working tree, i.e. deleted but not staged, are not counted as
        // uncommitted changes here.
        uncommittedChanges.removeAll(status.getMissing());

        if (!uncommittedChanges.isEmpty()) {
            return true;
        }
        return false;
    }
}

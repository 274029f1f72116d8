package io.moderne.cli.commands.task;

import io.moderne.cli.RepositoryDirectory;

import lombok.Value;

/**
 * One repository partition a task walks; failures of repository work are recorded under this
 * class.
 */
@Value
public class RepositoryWalker {
    RepositoryDirectory.Partition partition;

    public RepositoryDirectory getRepository() {
        return partition.getDirectory();
    }

    @Override
    public String toString() {
        String name = partition.getName();
        return getRepository().getRootDir() + (name == null ? "" : "!" + name);
    }
}

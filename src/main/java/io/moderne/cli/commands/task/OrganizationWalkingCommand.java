package io.moderne.cli.commands.task;

import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryDirectory;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A task command over the repositories under its path: an organization directory as `mod git
 * clone` or `mod git sync` leave it, or any folder of repositories. Each repository is walked
 * once per partition.
 */
public abstract class OrganizationWalkingCommand extends MultiTaskCommand {
    private @Nullable List<RepositoryDirectory.Partition> partitions;

    /**
     * The partitions of the selected repositories, selected once.
     */
    public List<RepositoryDirectory.Partition> partitions() {
        if (partitions == null) {
            List<RepositoryDirectory.Partition> found = new ArrayList<>();
            for (Repository repository : listRepositories()) {
                RepositoryDirectory directory = new RepositoryDirectory(repository.getRootDir());
                for (Repository partition : repository.getPartitions()) {
                    found.add(new RepositoryDirectory.Partition(directory, partition.getPartitionName()));
                }
            }
            partitions = found;
        }
        return partitions;
    }

    public int repositoryCount() {
        return partitions().size();
    }
}

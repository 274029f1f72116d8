/*
 * Reads the records of one run id from the activity log and keeps those of the given organization.
 * It appends them to the manifest as one thirteen-column row each, in the column order of HEADER.
 */
package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

/**
 * Appends to a log bundle's manifest one row per repository of the organization that the activity
 * log records for a recipe run.
 */
@RequiredArgsConstructor
public class AppendRunLogManifest extends ModJavaCommand {
    static final List<String> HEADER = Arrays.asList("runId", "organization", "recipe", "recipeOptions", "repositoryOrigin",
            "repositoryPath", "repositoryBranch", "outcome", "runTime", "filesChanged", "errors", "dataTables", "runDir");

    private final Path logManifest;
    private final String runId;
    private final String organizationName;

    @Override
    public void run() {
        List<ActivityLog.Run> runs = new ActivityLog().runs(runId);
        int rows = LogManifest.append(logManifest, HEADER, runs == null ? List.of() : runs.stream()
                .filter(r -> Objects.equals(r.getOrganization(), organizationName))
                .map(r -> new Object[]{r.getRunId(), r.getOrganization(), r.getRecipe(), r.getRecipeOptions(),
                        r.getRepositoryOrigin(), r.getRepositoryPath(), r.getRepositoryBranch(), r.getOutcome(),
                        r.getRunTime(), r.getFixResults(), r.getErrors(), r.getDataTables(), r.getRunDir()})
                .toList());
        // The logged count is the number of rows appended after filtering, not the number of
        // records the run has.
        log("Added " + rows + " rows for run " + runId + " to " + logManifest);
    }
}

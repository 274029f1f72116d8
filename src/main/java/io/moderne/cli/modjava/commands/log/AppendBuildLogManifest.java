/*
 * Reads the builds that the activity log records under one build id and appends them to the
 * manifest through LogManifest. Each build becomes one nine-column row in the column order of
 * HEADER.
 */
package io.moderne.cli.modjava.commands.log;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Appends to a log bundle's manifest one row per repository that the activity log records for a
 * build.
 */
@RequiredArgsConstructor
public class AppendBuildLogManifest extends ModJavaCommand {
    static final List<String> HEADER = Arrays.asList("buildId", "repositoryOrigin", "repositoryPath", "repositoryBranch",
            "outcome", "buildTime", "totalSourceFiles", "weight", "buildDir");

    private final Path logManifest;
    private final String buildId;

    @Override
    public void run() {
        List<ActivityLog.Build> builds = new ActivityLog().builds(buildId);
        // A null answer from the activity log is treated as no builds. In that case only a header
        // can be written, and zero rows are logged.
        int rows = LogManifest.append(logManifest, HEADER, builds == null ? List.of() : builds.stream()
                .map(b -> new Object[]{b.getBuildId(), b.getRepositoryOrigin(), b.getRepositoryPath(), b.getRepositoryBranch(),
                        b.getOutcome(), b.getBuildTime(), b.getTotalSourceFiles(), b.getWeight(), b.getBuildDir()})
                .toList());
        log("Added " + rows + " rows for build " + buildId + " to " + logManifest);
    }
}

package io.moderne.cli.build;

import io.moderne.cli.Manifest;
import io.moderne.cli.Repository;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.BuildPartitionConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

/**
 * Job that contains a sequence of build steps to execute. The job also contains
 * the repository to operate on and the build directory of the job.
 *
 * A directory can be claimed by a build step, so that other build steps
 * can see that it is already taken.
 */
@AllArgsConstructor @Getter
public class BuildJob {
    private final Repository repository;
    private final Path buildDir;
    private final List<BuildStep> steps;
    private final boolean offline;
    /**
     * Maps each claimed directory to the step that claimed it, keeping claim order.
     */
    private final Map<Path, BuildStep> claimedDirectories = new LinkedHashMap<>();
    private final Path mavenCacheFile;
    private final RemoteProgressBarReceiver progressBar;

    /**
     * A directory is claimed only when a different step holds it. The holding step sees its own
     * directory as free, and steps are compared by identity.
     */
    public boolean directoryIsClaimed(Path directory, BuildStep requestingStep) {
        if(claimedDirectories.containsKey(directory)) {
            return claimedDirectories.get(directory) != requestingStep;
        }
        return false;
    }

    public Path getBuildLog() {
        return buildDir.resolve("build.log");
    }

    public Path getRootDir() {
        return repository.getRootDir();
    }

    public List<String> getJvmOptions(@Nullable JavaRuntime targetRuntime) {
        return BuildPartitionConfig.getInstance().jvmOptions(targetRuntime, repository, null);
    }

    /**
     * Looks for all files called manifest.csv anywhere below this build
     * directory. Files of that name directly in the build directory are ignored.
     */
    public List<Path> getManifests() {
        // A build directory that was never created yields an empty list instead of an IOException
        // from the walk.
        if(!Files.exists(buildDir)) {
            return Collections.emptyList();
        }
        final List<Path> manifests = new ArrayList<>();
        try {
            Files.walkFileTree(buildDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

                    // manifest.csv directly in buildDir is skipped. Nested ones at any depth are
                    // collected in walk order.
                    if (!file.getParent().equals(buildDir) && file.toFile().getName().equals("manifest.csv")) {
                        manifests.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return manifests;
    }

    /**
     * @return all parsed Manifests
     */
    public List<Manifest.Entry> getManifestEntries() {
        try {
            List<Manifest.Entry> allManifestEntries = new ArrayList<>();
            for (Path manifest : getManifests()) {
                try (BufferedReader manifestReader = Files.newBufferedReader(manifest)) {
                    String line;
                    // Every line of every manifest becomes one entry, in file order then line
                    // order.
                    while ((line = manifestReader.readLine()) != null) {
                        Manifest.Entry entry = Manifest.fromBuildToolManifest(line);
                        allManifestEntries.add(entry);
                    }
                }
            }
            return allManifestEntries;
        } catch (IOException e) {
            // Failures while walking or reading surface as UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return List of file paths inside all found manifests
     */
    public List<Path> getManifestPaths() {
        // One path per entry, in entry order, with duplicates kept.
        return getManifestEntries().stream().map(Manifest.Entry::getPath).collect(Collectors.toList());
    }
}

/*
 * Runs a background daemon thread that polls a directory for JSON metadata files and handles each
 * file name once. For each file it reads the projects, parses their Java and Scala sources, and
 * writes one archive fragment per project that yields sources. start launches the polling loop,
 * signalFinished sets a shared flag, and join waits for the loop to exit after it has handled
 * every file present at that point. Only the monitoring thread touches the set of processed names,
 * so the set needs no locking. Failures are logged to the build log, and the loop moves on to the
 * next file.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.gradle.marker.GradleProject;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.scala.ScalaParser;
import org.dorlerio.scala.tree.S;
import org.dorlerio.tree.ParsingEventListener;
import org.dorlerio.tree.ParsingExecutionContextView;

/**
 * Monitors a directory of per-project Gradle metadata JSON files and drains
 * them into LST files as they appear.
 * <p>
 * This monitor polls the directory, reads each new {@code *.json} file via
 * {@link GradleMetadataReader}, parses its source sets through the
 * language-specific parser (Java, Scala), and writes an LST archive via the
 * job's LST writer.
 * <p>
 * The caller must signal completion via {@link #signalFinished()} and
 * {@link #join()} to block until all files have been processed.
 */
class GradleMetadataMonitor {

    private final Path projectsDir;
    private final Path rootDir;
    private final Path outputDir;
    private final BuildJob job;
    private final Path buildLog;
    @Nullable
    private final ParsingEventListener parsingEventListener;
    private final ProgressBar progressBar;

    /**
     * File names, not full paths, of metadata files already picked up. A name is added before its
     * file is read, so a file that fails is logged once and never retried, and a later rewrite of
     * the same file is ignored.
     */
    private final Set<String> processedFiles = new HashSet<>();
    /**
     * Written by the caller's thread through signalFinished and read by the monitoring thread.
     * Being atomic, the change is seen by the loop without further synchronisation.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Stays null until start is called, so join returns at once if the monitor was never started.
     */
    private Thread thread;

    GradleMetadataMonitor(Path projectsDir, Path rootDir, Path outputDir,
                          BuildJob job, Path buildLog,
                          @Nullable ParsingEventListener parsingEventListener,
                          ProgressBar progressBar) {
        this.projectsDir = projectsDir;
        this.rootDir = rootDir;
        this.outputDir = outputDir;
        this.job = job;
        this.buildLog = buildLog;
        this.parsingEventListener = parsingEventListener;
        this.progressBar = progressBar;
    }

    void start() {
        thread = new Thread(this::run, "gradle-metadata-monitor");
        // Daemon, so a monitor that is never signalled does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Signal that no more per-project metadata files will be written.
     * The monitoring thread will do a final drain and exit.
     */
    void signalFinished() {
        finished.set(true);
    }

    /**
     * Block until the monitoring thread has processed all remaining files and exited.
     */
    void join() {
        if (thread == null) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; join then returns without waiting for
            // the remaining files.
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        // After the finish signal the loop still runs while any JSON name is unseen. For example,
        // if the flag is set while two new files sit in the directory, one more drain handles
        // both, hasUnprocessedFiles then returns false, and the loop ends.
        while (!finished.get() || hasUnprocessedFiles()) {
            try {
                drainNewFiles();
                // Once finished, the 200 ms pause is skipped so leftover files are drained without
                // delay.
                if (!finished.get()) {
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LogUtils.logWarning(buildLog, "Monitoring thread error: " + e.getMessage());
            }
        }
        // Final drain after finished signal
        try {
            // One more pass runs after the loop ends, including after an interrupt. It picks up
            // files written between the last check and exit.
            drainNewFiles();
        } catch (Exception e) {
            LogUtils.logWarning(buildLog, "Final drain error: " + e.getMessage());
        }
    }

    private void drainNewFiles() {
        // A directory that does not exist yet is treated as empty, and the next poll checks again.
        if (!Files.isDirectory(projectsDir)) {
            return;
        }
        try (var stream = Files.newDirectoryStream(projectsDir, "*.json")) {
            for (Path metadataFile : stream) {
                String fileName = metadataFile.getFileName().toString();
                if (processedFiles.contains(fileName)) {
                    continue;
                }
                processedFiles.add(fileName);

                try {
                    GradleMetadataReader.Metadata metadata = GradleMetadataReader.read(metadataFile);
                    for (GradleMetadataReader.ProjectMetadata project : metadata.projects()) {
                        List<SourceFile> sources = parseProjectSources(project);
                        if (!sources.isEmpty()) {
                            // Detection runs over all parsed sources of one project. Scala support
                            // is added on top whenever at least one Scala compilation unit is
                            // present.
                            Autodetections autodetections = new Autodetections(sources.stream()).enableAll();
                            if (sources.stream().anyMatch(s -> s instanceof S.CompilationUnit)) {
                                autodetections.enableScala();
                            }
                            // A new writer is built per project, so each project with sources
                            // produces its own write into outputDir, with paths taken relative to
                            // rootDir.
                            new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Gradle)
                                    .write(autodetections, rootDir, outputDir);
                        }
                    }
                } catch (Exception e) {
                    // A failure in any project of this file abandons the remaining projects of the
                    // same file.
                    LogUtils.logWarning(buildLog, "Failed to process per-project metadata " + fileName + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            LogUtils.logWarning(buildLog, "Failed to list project metadata files: " + e.getMessage());
        }
    }

    /**
     * Any listing error counts as nothing left. The loop can then end instead of spinning on a
     * directory it cannot read.
     */
    private boolean hasUnprocessedFiles() {
        if (!Files.isDirectory(projectsDir)) {
            return false;
        }
        try (var stream = Files.newDirectoryStream(projectsDir, "*.json")) {
            for (Path p : stream) {
                if (!processedFiles.contains(p.getFileName().toString())) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Parses every source set of one project in turn, Java first and then Scala, each against that
     * source set's classpath. When the metadata carries a GradleProject, it is attached to every
     * parsed file. Returns an empty list when no matching files exist.
     */
    private List<SourceFile> parseProjectSources(GradleMetadataReader.ProjectMetadata project) {
        GradleProject gradleProject = project.gradleProject();
        List<SourceFile> sources = new ArrayList<>();
        for (GradleMetadataReader.SourceSetMetadata sourceSet : project.sourceSets()) {
            // Classpath entries that do not exist on disk are dropped before they reach either
            // parser.
            List<Path> classpath = sourceSet.compileClasspath().stream()
                    .map(Path::of)
                    .filter(Files::exists)
                    .toList();

            // Collect Java source files
            List<Path> javaFiles = collectSourceFiles(sourceSet.javaSourceDirectories(), ".java");
            if (!javaFiles.isEmpty()) {
                // A parser is built per source set because the classpath differs between source
                // sets. Compilation diagnostics are not logged.
                JavaParser parser = JavaParser.fromJavaVersion()
                        .classpath(classpath)
                        .logCompilationWarningsAndErrors(false)
                        .build();
                // Each parse call gets its own context view, wired to the same listener and
                // progress bar.
                ParsingExecutionContextView view = ProgressExecutionContext.build(parsingEventListener, progressBar);
                List<SourceFile> javaParsed = applySourceSetJavaVersion(
                        parser.parse(javaFiles, rootDir, view).toList(), sourceSet);
                if (gradleProject != null) {
                    List<SourceFile> marked = new ArrayList<>(javaParsed.size());
                    for (SourceFile sf : javaParsed) {
                        // addIfAbsent leaves an already present GradleProject marker in place.
                        marked.add(sf.withMarkers(sf.getMarkers().addIfAbsent(gradleProject)));
                    }
                    javaParsed = marked;
                }
                sources.addAll(javaParsed);
            }

            // Collect Scala source files (.scala and .sc)
            List<Path> scalaFiles = collectSourceFiles(sourceSet.scalaSourceDirectories(), ".scala");
            // Both suffixes are looked for in the same directories, so each directory is walked
            // twice.
            scalaFiles.addAll(collectSourceFiles(sourceSet.scalaSourceDirectories(), ".sc"));
            if (!scalaFiles.isEmpty()) {
                ScalaParser parser = ScalaParser.builder()
                        .classpath(classpath)
                        .build();
                ParsingExecutionContextView view = ProgressExecutionContext.build(parsingEventListener, progressBar);
                List<SourceFile> scalaParsed = parser.parse(scalaFiles, rootDir, view).toList();
                if (gradleProject != null) {
                    List<SourceFile> marked = new ArrayList<>(scalaParsed.size());
                    for (SourceFile sf : scalaParsed) {
                        marked.add(sf.withMarkers(sf.getMarkers().addIfAbsent(gradleProject)));
                    }
                    scalaParsed = marked;
                }
                sources.addAll(scalaParsed);
            }
        }
        return sources;
    }

    /**
     * Recursively walks each listed directory that exists and keeps files whose full path string
     * ends with the suffix. Missing directories, unreadable files and walk errors are skipped
     * silently, so the result can be partial. A file can appear twice when listed directories
     * overlap.
     */
    private static List<Path> collectSourceFiles(List<String> sourceDirectories, String extension) {
        List<Path> files = new ArrayList<>();
        for (String dir : sourceDirectories) {
            Path dirPath = Path.of(dir);
            if (Files.isDirectory(dirPath)) {
                try {
                    Files.walkFileTree(dirPath, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            if (file.toString().endsWith(extension)) {
                                files.add(file);
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            // Keeps walking past an entry that cannot be read, instead of aborting
                            // the whole tree.
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException ignored) {
                }
            }
        }
        return files;
    }

    /**
     * Override {@link JavaVersion} markers with the source set's Java source and
     * target compatibility. When only one of them is known, it is used for both.
     */
    private static List<SourceFile> applySourceSetJavaVersion(
            List<SourceFile> parsed,
            GradleMetadataReader.SourceSetMetadata sourceSet) {
        String sourceVersion = sourceSet.javaSourceVersion();
        String targetVersion = sourceSet.javaTargetVersion();
        if (sourceVersion == null && targetVersion == null) {
            return parsed;
        }
        // For example, with source "17" and target null, both effective values become "17".
        String effectiveSource = sourceVersion != null ? sourceVersion : targetVersion;
        String effectiveTarget = targetVersion != null ? targetVersion : sourceVersion;

        List<SourceFile> result = new ArrayList<>(parsed.size());
        for (SourceFile sf : parsed) {
            JavaVersion existing = sf.getMarkers().findFirst(JavaVersion.class).orElse(null);
            JavaVersion updated;
            if (existing != null) {
                updated = existing
                        .withSourceCompatibility(effectiveSource)
                        .withTargetCompatibility(effectiveTarget);
            } else {
                // When the parser attached no marker, one is built from the running JVM's runtime
                // version and vendor. Each property falls back to an empty string if it is unset.
                updated = new JavaVersion(
                        Tree.randomId(),
                        System.getProperty("java.runtime.version", ""),
                        System.getProperty("java.vm.vendor", ""),
                        effectiveSource,
                        effectiveTarget);
            }
            // setByType replaces any marker of the same type, so each file ends with exactly the
            // one updated marker.
            result.add(sf.withMarkers(sf.getMarkers().setByType(updated)));
        }
        return result;
    }
}

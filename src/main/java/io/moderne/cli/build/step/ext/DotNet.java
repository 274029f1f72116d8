/*
 * Builds LST output for one .NET solution by driving a dotnet remoting engine. build picks a
 * dotnet installation of at least major version 8 and records its version for getVersion. It then
 * starts the engine with the per-repository timeout and runs execute on a shared single-thread
 * executor, waiting no longer than that same timeout. execute lists the solution's projects and
 * writes one LST fragment per project. Every failure in build, timeouts included, surfaces as one
 * CommandException pointing at the build log.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;
import org.dorlerio.remote.RemotingProjectParser;
import org.dorlerio.remote.csharp.DotNetRemotingServerEngine;

@RequiredArgsConstructor
public class DotNet extends ExternalBuildTool {
    /**
     * Static and single-threaded, so parse work from all instances runs one solution at a time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Lowest accepted major version; a 7.x installation fails the check in build.
     */
    final static int DOTNET_MIN_VERSION = 8;
    /**
     * Repository root; execute passes it to the parser along with each project.
     */
    private final Path rootDir;
    @Getter
    private final Path buildDir;
    private final Path solutionPath;
    /**
     * Stays null until build has found an installation.
     */
    private @Nullable String version;

    /**
     * Nothing is checked up front; the installation lookup and the version check happen in build.
     */
    @Override
    public void validate(@Nullable Path buildLog) {
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Dotnet#build must be called prior to Dotnet#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        // Consults the configured installation, then the first installed one, with no repository.
        return DotNetInstallation.configured(null)
                .or(() -> DotNetInstallation.installed(null).stream().findFirst())
                .map(DotNetInstallation::getExecutable)
                .orElseThrow(() -> new IllegalStateException("Unable to find dotnet installation."));
    }

    @Override
    public void build(BuildJob buildJob, Path outputPath, RemoteProgressBarReceiver progressBar) {
        Path reportPath = buildJob.getBuildLog();
        try {
            progressBar.setExtraMessage("Asking dotnet to build the project.");
            DotNetInstallation dotnetInstallation = findDotnetInstallation(buildJob.getRepository());
            version = dotnetInstallation.getVersion();
            // For example, a major version of 6 is rejected here, before any engine starts; the
            // version was already recorded above.
            if (dotnetInstallation.getMajorVersion() < DOTNET_MIN_VERSION) {
                throw new IllegalStateException("The configured dotnet installation is too old. Please upgrade to at least version " + DOTNET_MIN_VERSION + ".");
            }

            Duration buildTimeout = BuildPartitionConfig.getInstance().dotnetTimeout()
                    .forRepository(buildJob.getRepository());
            // One in-memory context is shared by the project listing and every project parse of
            // this build.
            ExecutionContext ctx = new InMemoryExecutionContext();
            // The engine is closed when the block exits, whether the parse finished, failed or
            // timed out. Its timeout is the build timeout in milliseconds capped at
            // Integer.MAX_VALUE, since the config takes an int; a 30-minute timeout is 1800000 and
            // passes unchanged.
            try (DotNetRemotingServerEngine engine = DotNetRemotingServerEngine.create(DotNetRemotingServerEngine.Config.builder()
                    .dotnetExecutable(dotnetInstallation.getExecutable().toString())
                    .logFilePath(reportPath.toString())
                    .timeoutInMilliseconds((int) Long.min(Integer.MAX_VALUE, buildTimeout.toMillis()))
                    .extractedDotnetBinaryDir(ConfigurationDirectory.dotModerne().resolve("rewrite-remote-csharp"))
                    .build())
            ) {
                RemotingProjectParser parser = new RemotingProjectParser(engine);

                progressBar.setExtraMessage("Asking dotnet to build an LST.");
                // The parse runs on the executor so that the wait below can be bounded.
                Future<?> future = EXECUTOR.submit(() -> execute(solutionPath, outputPath, progressBar, parser, ctx));
                try {
                    future.get(buildTimeout.toMillis(), TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // Interrupts the running task before the timeout is rethrown and wrapped
                    // below.
                    future.cancel(true);
                    throw e;
                } catch (ExecutionException e) {
                    // Unwraps the task's own exception so the wrapped failure shows the real cause
                    // rather than the executor's wrapper.
                    if (e.getCause() != null) {
                        throw e.getCause();
                    }
                    throw e;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable turns installation lookup, version check, timeout and parse
            // failures into the same user-facing error.
            throw CommandException.builder("The dotnet build failed. ")
                    .suggest("Examine the log output at " + Links.link(reportPath, buildJob.getRootDir()))
                    .cause(e)
                    .build();
        }
    }

    /**
     * Runs on the executor thread; progress moves one step per project.
     */
    public void execute(Path solutionPath, Path outputPath, ProgressBar progressBar, RemotingProjectParser parser, ExecutionContext ctx) {
        String cliVersion = Versions.getCliVersion();
        String astVersion = Versions.getAstWriteVersion();
        try {
            progressBar.setExtraMessage("Listing projects in solution");
            // Collects the whole listing first, so every project path is known before parsing
            // starts.
            List<Path> paths = parser.findAllProjects(solutionPath, ctx).collect(Collectors.toList());
            for (Path path : paths) {
                // Shows only the last path element, the project file's name.
                progressBar.setExtraMessage(path.getName(path.getNameCount() - 1).toString());
                Stream<SourceFile> lst = parser.parseProjectSources(path, solutionPath, rootDir, ctx);

                // A new writer per project, tagged with DotNet provenance and the CLI and AST
                // writer versions, writes that project's sources with all autodetections enabled.
                // The project path goes to the writer along with the output path.
                new LstJarFileFragmentWriter(cliVersion, astVersion, LstProvenance.Type.DotNet)
                        .write(new Autodetections(lst).enableAll(), path, outputPath);
                progressBar.step();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A repository-configured installation comes first, then the first installed one; with
     * neither, build's catch reports the failure.
     */
    public DotNetInstallation findDotnetInstallation(Repository repository) {
        return DotNetInstallation.configured(repository)
                .orElseGet(() -> DotNetInstallation.installed(repository)
                        .stream()
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("No dotnet installation found."))
                );
    }

    @Override
    public @Nullable JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path log) {
        return null;
    }
}

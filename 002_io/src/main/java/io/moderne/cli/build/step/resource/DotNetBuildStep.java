package io.moderne.cli.build.step.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.DotNet;
import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.Markup;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ParseExceptionResult;
import org.dorlerio.SourceFile;
import org.dorlerio.csharp.rpc.CSharpRewriteRpc;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParseError;
import org.dorlerio.tree.ParsingExecutionContextView;

/**
 * Build step for .NET projects.
 * <p>
 * Walks the repository for .sln, .slnx and .csproj files to find .NET project roots,
 * runs `dotnet restore`, then parses the solution or project files through
 * the CSharpRewriteRpc parser.
 */
@RequiredArgsConstructor
public class DotNetBuildStep implements BuildStep {
    @Getter
    private final FileInclusion inclusion;

    @Getter
    private final boolean continueOnError;

    @Getter
    private DotNetInstallation installation;

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with .NET";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        return findDotNetProjectDirs(job, 1).findAny().isPresent();
    }

    /**
     * Find directories containing .NET project files (.sln, .slnx, .csproj).
     *
     * @param limit maximum number of directories to return before terminating early.
     *              Use {@code -1} for no limit (full scan).
     */
    private Stream<Path> findDotNetProjectDirs(BuildJob job, int limit) {
        List<Path> projectDirs = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        Path rootDir = repository.getRootDir();

        try {
            Files.walkFileTree(rootDir, Collections.singleton(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (limit > 0 && projectDirs.size() >= limit) {
                        return FileVisitResult.TERMINATE;
                    }

                    // Don't prune the root directory itself
                    if (!dir.equals(rootDir)) {
                        String dirName = dir.getFileName().toString();
                        if (isDotNetExcludedDirectory(dirName) ||
                                RepositoryDirectory.directoryExcludedByDefault(dir) ||
                                repository.isGitIgnored(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }

                    if (isDotNetProject(dir)) {
                        projectDirs.add(dir);
                        // Don't descend further - one .NET project root per tree
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            if (isDotNetProject(rootDir)) {
                projectDirs.add(rootDir);
            }
        }

        return projectDirs.stream();
    }

    private boolean isDotNetExcludedDirectory(String dirName) {
        return dirName.equals("bin") || dirName.equals("obj") ||
                dirName.equals(".vs") || dirName.equals("packages") ||
                dirName.equals("TestResults");
    }

    private boolean isDotNetProject(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.anyMatch(f -> {
                String name = f.getFileName().toString();
                return name.endsWith(".sln") || name.endsWith(".slnx") || name.endsWith(".csproj");
            });
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void validate(BuildJob job) {
        this.installation = findDotNetInstallation(job.getRepositoryDirectory());
    }

    private DotNetInstallation findDotNetInstallation(RepositoryDirectory repository) {
        return DotNetInstallation.configured(repository)
                .orElseGet(() -> DotNetInstallation.installed(repository).stream()
                        .findFirst()
                        .orElseThrow(() -> new CommandException(
                                "No dotnet installation found",
                                "Install .NET SDK 10.0 or higher.",
                                "List detected dotnet installations through `mod config dotnet installation list`",
                                "Configure a dotnet installation through `mod config dotnet installation edit`"
                        )));
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        List<Path> projectDirs = findDotNetProjectDirs(job, -1).collect(Collectors.toList());
        if (projectDirs.isEmpty()) {
            return;
        }

        try {
            progressBar.intermediateResult("Selected .NET " + installation.getVersion());
            Duration duration = Objects.requireNonNull(DotNet.TIMEOUT.get(job.getRepositorySpec()));
            CSharpRewriteRpc.setFactory(CSharpRewriteRpc.builder()
                    .dotnetPath(installation.getExecutable())
                    .log(job.getBuildLog())
                    .workingDirectory(job.getBuildDir())
                    .environment(nugetEnvironment())
                    .timeout(duration));

            Path rootDir = job.getRootDir();
            Path dotnetOutputDir = outputDir.resolve("dotnet");
            FileUtils.createDirectoriesIfNotExists(dotnetOutputDir);

            for (Path projectDir : projectDirs) {
                String displayPath = rootDir.relativize(projectDir).toString();
                if (displayPath.isEmpty()) {
                    displayPath = ".";
                }
                progressBar.intermediateResult("Processing .NET project: " + displayPath);

                // Relax global.json rollForward when its SDK version differs from the installed one
                relaxGlobalJson(projectDir, job.getBuildLog());

                // Prefer solution files; fall back to project files
                List<Path> projectFiles = findFiles(projectDir, ".sln", ".slnx");
                if (projectFiles.isEmpty()) {
                    projectFiles = findFiles(projectDir, ".csproj");
                }
                // Run dotnet restore to ensure packages are available
                dotnetRestore(projectDir, projectFiles.isEmpty() ? null : projectFiles.get(0), job.getBuildLog(), progressBar);

                if (projectFiles.isEmpty()) {
                    progressBar.intermediateResult("No solution or project files found in " + displayPath);
                    continue;
                }

                ParsingExecutionContextView ctx = ProgressExecutionContext.build(progressBar);
                CSharpRewriteRpc rpc = CSharpRewriteRpc.getOrStart();

                for (Path projectFile : projectFiles) {
                    progressBar.intermediateResult("Parsing " + projectFile.getFileName());
                    Stream<SourceFile> parsed = rpc.parseSolution(projectFile, rootDir, ctx)
                            .filter(it -> inclusion.isIncluded(it.getSourcePath()))
                            .map(it -> logParseErrors(job, it));

                    job.getLstWriter().write(
                            new Autodetections(parsed).enableResources().enableCSharp(),
                            rootDir, dotnetOutputDir, null);
                }
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            CSharpRewriteRpc rpc = CSharpRewriteRpc.get();
            if (rpc != null) {
                LogUtils.logCommand(job.getBuildLog(), null, rpc.getCommandEnv(), rpc.getCommand(), job.getBuildDir());
            }
            CSharpRewriteRpc.shutdownCurrent();
        }
    }

    /**
     * Additional NuGet feeds passed to restore, joined with an encoded ';' separator.
     */
    private static final String ADDITIONAL_NUGET_SOURCES = String.join("%3B",
            "https://pkgs.dev.azure.com/dnceng/public/_packaging/dotnet-public/nuget/v3/index.json",
            "https://pkgs.dev.azure.com/dnceng/public/_packaging/dotnet-tools/nuget/v3/index.json",
            "https://pkgs.dev.azure.com/dnceng/public/_packaging/myget-legacy/nuget/v3/index.json");

    private static Map<String, String> nugetEnvironment() {
        Map<String, String> env = new HashMap<>(HttpEnvironmentConfig.externalToolHttpClientConfigVars());
        env.put("RestoreIgnoreFailedSources", "true");
        env.put("NuGetAudit", "false");
        env.put("RestoreAdditionalProjectSources", ADDITIONAL_NUGET_SOURCES);
        env.put("NUGET_ENHANCED_MAX_NETWORK_TRY_COUNT", "1");
        env.put("NUGET_ENHANCED_NETWORK_RETRY_DELAY_MILLISECONDS", "100");
        return env;
    }

    private void dotnetRestore(Path projectDir, @Nullable Path projectFile, Path buildLog, ProgressBar progressBar) {
        progressBar.setExtraMessage("Running dotnet restore");
        ExecShell.Builder restore = ExecShell.shellCommand(installation.getExecutable(), projectDir)
                .param("restore");
        if (projectFile != null) {
            restore.param(projectFile.toAbsolutePath().toString());
        }
        ExecShell shell = restore
                .param("--ignore-failed-sources")
                .timeout(Duration.ofMinutes(10))
                .log(buildLog)
                .env(nugetEnvironment())
                .build();

        int exitCode = shell.run();
        if (exitCode != 0) {
            throw new CommandException(
                    "dotnet restore failed",
                    "Examine the " + Markup.format(new Markup.Label("log", buildLog), "log at " + Links.link(buildLog, projectDir)));
        }
    }

    /**
     * Finds the nearest global.json in the project directory or its ancestors and relaxes
     * its rollForward to "latestMajor" when its SDK major.minor differs from the installed SDK
     * and rollForward is not already "latestMajor".
     */
    private void relaxGlobalJson(Path projectDir, Path buildLog) {
        // Search from the project directory upward to the filesystem root
        Path globalJson = null;
        for (Path dir = projectDir; dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("global.json");
            if (Files.exists(candidate)) {
                globalJson = candidate;
                break;
            }
        }
        if (globalJson == null) {
            return;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(globalJson.toFile());
            JsonNode sdk = root.get("sdk");
            if (sdk == null || !sdk.has("version")) {
                return;
            }

            String globalJsonVersion = sdk.get("version").asText();
            String rollForward = sdk.has("rollForward") ? sdk.get("rollForward").asText() : "latestPatch";
            String installedVersion = installation.getVersion();

            // Compare major.minor: e.g. global.json "10.0.101" vs installed "11.0.100"
            String globalMajorMinor = majorMinor(globalJsonVersion);
            String installedMajorMinor = majorMinor(installedVersion);

            if ("latestMajor".equals(rollForward)) {
                return; // Already relaxed
            }
            if (globalMajorMinor.equals(installedMajorMinor)) {
                return; // Pinned version matches installed major.minor
            }

            LogUtils.logHeader(buildLog,
                    String.format("global.json requests SDK %s (rollForward: %s) but installed SDK is %s. Relaxing rollForward to latestMajor.",
                            globalJsonVersion, rollForward, installedVersion));

            ((ObjectNode) sdk).put("rollForward", "latestMajor");
            mapper.writerWithDefaultPrettyPrinter().writeValue(globalJson.toFile(), root);
        } catch (IOException e) {
            // Non-fatal: if we can't read or write global.json, proceed anyway
        }
    }

    private static String majorMinor(String version) {
        String[] parts = version.split("\\.");
        if (parts.length >= 2) {
            return parts[0] + "." + parts[1];
        }
        return version;
    }

    private List<Path> findFiles(Path dir, String... extensions) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> {
                String name = f.getFileName().toString();
                for (String ext : extensions) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }).collect(Collectors.toList());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private SourceFile logParseErrors(BuildJob job, SourceFile sourceFile) {
        if (sourceFile instanceof ParseError) {
            sourceFile.getMarkers().findFirst(ParseExceptionResult.class).ifPresent(r -> {
                try (PrintWriter logWriter = LogUtils.createLogWriter(job.getBuildLog())) {
                    logWriter.println("Failed to parse: " + sourceFile.getSourcePath());
                    logWriter.println(r.getMessage());
                    logWriter.println();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        return sourceFile;
    }

    @Override
    public String getVersion() {
        return installation != null ? installation.getVersion() : "unknown";
    }
}

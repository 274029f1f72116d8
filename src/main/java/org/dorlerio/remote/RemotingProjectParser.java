package org.dorlerio.remote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.remote.csharp.DotNetRemotingServerEngine;

/**
 * Parses the projects of a .NET solution through the .NET remoting server.
 */
public class RemotingProjectParser {
    /**
     * A project line of a .sln file: Project("{type}") = "Name", "relative\path.csproj", "{id}".
     */
    private static final Pattern PROJECT = Pattern.compile("^Project\\(\"\\{[^}]*}\"\\)\\s*=\\s*\"[^\"]*\"\\s*,\\s*\"([^\"]+\\.[a-z]+proj)\"");

    private final DotNetRemotingServerEngine engine;

    public RemotingProjectParser(DotNetRemotingServerEngine engine) {
        this.engine = engine;
    }

    /**
     * The project files the solution lists, resolved against the solution's directory.
     */
    public Stream<Path> findAllProjects(Path solutionPath, ExecutionContext ctx) {
        List<Path> projects = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(solutionPath)) {
                Matcher matcher = PROJECT.matcher(line.trim());
                if (matcher.find()) {
                    projects.add(solutionPath.resolveSibling(matcher.group(1).replace('\\', '/')).normalize());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return projects.stream();
    }

    /**
     * The sources of one project as the server parses them.
     */
    public Stream<SourceFile> parseProjectSources(Path projectPath, Path solutionPath, Path rootDir, ExecutionContext ctx) {
        throw new IllegalStateException("Parsing " + projectPath + " needs the .NET remoting server, which is not running");
    }
}

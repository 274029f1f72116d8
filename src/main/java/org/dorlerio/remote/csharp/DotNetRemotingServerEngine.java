package org.dorlerio.remote.csharp;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Value;

/**
 * The .NET process that parses C# for the CLI, started from the server binaries extracted to
 * {@link Config#getExtractedDotnetBinaryDir()} with the given dotnet executable. This build of the
 * CLI carries no .NET server binaries, so no engine can be started: {@link #create(Config)} says
 * so, and the dotnet build step reports it as a failed build.
 */
public final class DotNetRemotingServerEngine implements AutoCloseable {

    @Value
    @Builder
    public static class Config {
        String dotnetExecutable;
        String logFilePath;
        int timeoutInMilliseconds;
        Path extractedDotnetBinaryDir;
    }

    private DotNetRemotingServerEngine() {
    }

    public static DotNetRemotingServerEngine create(Config config) {
        throw new IllegalStateException("The .NET remoting server that parses C# is not part of this build of the CLI, " +
                                        "so nothing could be started in " + config.getExtractedDotnetBinaryDir() +
                                        " with " + config.getDotnetExecutable());
    }

    @Override
    public void close() {
    }
}

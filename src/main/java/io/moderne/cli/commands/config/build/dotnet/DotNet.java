package io.moderne.cli.commands.config.build.dotnet;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * The DotNet build settings. A build timeout command reached through this group edits the DotNet
 * timeout (see config.build.Timeout). No command list names this group.
 */
@CommandLine.Command(name = "dotnet", header = "Configures DotNet builds.")
public class DotNet extends StandardCommand {
}

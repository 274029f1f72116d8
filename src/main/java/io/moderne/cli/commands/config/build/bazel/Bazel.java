package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * The Bazel build settings. A build timeout command reached through this group edits the Bazel
 * timeout (see config.build.Timeout). No command list names this group.
 */
@CommandLine.Command(name = "bazel", header = "Configures Bazel builds.")
public class Bazel extends StandardCommand {
}

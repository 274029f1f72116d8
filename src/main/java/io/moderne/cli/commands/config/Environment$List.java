/*
 * Picocli "list" subcommand that reports which build environment the CLI is running in. It reads
 * the BuildEnvironment held by the shared GlobalConfiguration and prints one fixed sentence for
 * each known CI type. A null value is treated as a local developer machine. Branches are tested in
 * order and only the first matching instanceof check prints, so each run writes at most one line.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import java.io.PrintWriter;

import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.marker.ci.CircleCiBuildEnvironment;
import org.dorlerio.marker.ci.CustomBuildEnvironment;
import org.dorlerio.marker.ci.DroneBuildEnvironment;
import org.dorlerio.marker.ci.GithubActionsBuildEnvironment;
import org.dorlerio.marker.ci.GitlabBuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;
import org.dorlerio.marker.ci.TravisBuildEnvironment;

import picocli.CommandLine;

@CommandLine.Command(name = "list",
        header = "The build environment that the CLI is running in.",
        description = "Will output information about the environment the CLI is running in (e.g., a local developer machine vs. Gitlab CI)."
)
public class Environment$List extends StandardCommand {
    @Override
    public void run() {
        PrintWriter out = spec.commandLine().getOut();
        GlobalConfiguration gc = GlobalConfiguration.getInstance();

        // The value comes from GlobalConfiguration; this command only maps its type to text.
        BuildEnvironment buildEnvironment = gc.getBuildEnvironment();
        // Null is the only case reported as a local machine; after it, a type that would match
        // several checks gets the message of the earliest one.
        if (buildEnvironment == null) {
            out.println("Running on a local developer machine");
        } else if (buildEnvironment instanceof JenkinsBuildEnvironment) {
            out.println("Running in Jenkins CI build environment");
        } else if (buildEnvironment instanceof GithubActionsBuildEnvironment) {
            out.println("Running in GitHub Actions CI build environment");
        } else if (buildEnvironment instanceof GitlabBuildEnvironment) {
            out.println("Running in Gitlab CI build environment");
        } else if (buildEnvironment instanceof CircleCiBuildEnvironment) {
            out.println("Running in CircleCI build environment");
        } else if (buildEnvironment instanceof DroneBuildEnvironment) {
            out.println("Running in a Drone build environment");
        } else if (buildEnvironment instanceof TravisBuildEnvironment) {
            out.println("Running in Travis CI build environment");
        } else if (buildEnvironment instanceof CustomBuildEnvironment) {
            // Reached only for CustomBuildEnvironment; an environment of any type not listed here
            // matches no branch and prints nothing at all.
            out.println("Running in a custom CI build environment");
        }
    }
}

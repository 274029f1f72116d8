/*
 * Adds provenance markers to a source file: the CLI version and write version with a timestamp,
 * the current operating system, and the build tool. It also adds the CI build environment and git
 * details when they can be found. addIfAbsent keeps any marker of the same kind already on the
 * file.
 */
package io.moderne.commons;

import java.nio.file.Path;
import java.time.Instant;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.OperatingSystemProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;

public class CommonMarkers {
    public static SourceFile addMarkers(Path projectDir, SourceFile cu) {
        GlobalConfiguration config = GlobalConfiguration.getInstance();
        Markers markers = cu.getMarkers()
                .addIfAbsent(new LstProvenance(Tree.randomId(), LstProvenance.Type.Cli, config.getVersion(),
                        config.getAstWriteVersion(), Instant.now()))
                .addIfAbsent(OperatingSystemProvenance.current())
                .addIfAbsent(new BuildTool(Tree.randomId(), BuildTool.Type.ModerneCli, config.getVersion()));

        // Read from the process environment variables. A null result means no known CI environment
        // was found, so that marker is skipped.
        BuildEnvironment environment = BuildEnvironment.build(System::getenv);

        if (environment != null) {
            markers = markers.addIfAbsent(environment);
        }

        // The environment is passed even when it is null. A null result skips the git marker.
        GitProvenance gp = GitProvenance.fromProjectDirectory(projectDir, environment);
        if (gp != null) {
            markers = markers.addIfAbsent(gp);
        }
        return cu.withMarkers(markers);
    }
}

/*
 * Builds links to generated files in a form suited to the CI environment, which is detected once
 * from environment variables, and creates files along with any missing parent directories.
 */
package io.moderne.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;

public class Links {

    private static final BuildEnvironment CI_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    public static String link(Path path) {
        // Path.startsWith compares whole name elements, so only paths whose first element is "."
        // are relativized against "."; all others are relativized against the root.
        if (path.startsWith(Paths.get("."))) {
            return link(path, Paths.get("."));
        }
        return link(path, Paths.get("/"));
    }

    public static String link(Path path, Path relativeTo) {
        if (CI_ENVIRONMENT instanceof JenkinsBuildEnvironment) {
            String buildUrl = ((JenkinsBuildEnvironment) CI_ENVIRONMENT).getBuildUrl();
            return buildUrl + "artifact/" + relativeTo.relativize(path).toString().replace('\\', '/') + "/*view*/";
        } else if (CI_ENVIRONMENT == null) {
            String uri = path.toUri().toString();
            if (System.getenv("TERM_PROGRAM") != null) {
                return uri.replaceFirst("^file://", "");
            }
            return uri;
        }
        // Any other CI environment gets a plain relative path.
        return relativeTo.relativize(path).toString();
    }

    public static Path touch(Path path) {
        Path parent = path.getParent();
        if (parent != null && !Files.exists(parent)) {
            try {
                Files.createDirectories(parent);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // An existing file is left untouched, and any creation failure is rethrown as
        // UncheckedIOException.
        if (!Files.exists(path)) {
            try {
                path.toFile().createNewFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        return path;
    }
}

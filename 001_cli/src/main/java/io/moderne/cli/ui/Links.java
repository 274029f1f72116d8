/*
 * Builds a printable link to a file path, picking the form from the CI environment read once from
 * environment variables when the class loads. link(Path) picks a base from the path's prefix and
 * passes it to link(Path, Path). Under Jenkins the result is a build-artifact URL, and with no CI
 * it is a file URI, rewritten under WSL. In any other CI it is a relative path, or an absolute
 * one.
 */
package io.moderne.cli.ui;

import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;

public class Links {
    private static final Path ROOT_PATH = Paths.get("/");
    private static final Path CWD_PATH = Paths.get(".");

    private static final @Nullable BuildEnvironment CI_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    public static String link(Path path) {
        // "./out" matches CWD_PATH and "/tmp/x" matches ROOT_PATH. Anything else is relativized
        // against the empty path.
        if (path.startsWith(CWD_PATH)) {
            return link(path, CWD_PATH);
        } else if (path.startsWith(ROOT_PATH)) {
            return link(path, ROOT_PATH);
        } else {
            return link(path, Paths.get(""));
        }
    }

    public static String link(Path path, Path relativeTo) {
        if (CI_ENVIRONMENT instanceof JenkinsBuildEnvironment) {
            // ${BUILD_URL}artifact/<relative path>/*view*/
            String buildUrl = ((JenkinsBuildEnvironment) CI_ENVIRONMENT).getBuildUrl();
            return buildUrl + "artifact/" + relativeTo.relativize(path).toString().replace('\\', '/') + "/*view*/";
        } else if (CI_ENVIRONMENT == null) {
            String uri = path.normalize().toUri().toString();
            // Fix WSL 1 paths
            if (OperatingSystem.isWindowsSubsystemForLinux()) {
                if(uri.startsWith("file:///mnt/")) {
                    // Default WSL location, can be customized though
                    uri = uri.replaceFirst("file:///mnt/(\\w)/", "file:///$1:/");
                } else {
                    // Any Linux subsystem path uses the WSL mount (WSL 1)
                    uri = uri.replaceFirst("file:///", "file://wsl\\$/" + System.getenv("WSL_DISTRO_NAME") + "/");
                }
            }
            return uri;
        }
        Path absPath = path.toAbsolutePath();
        Path absRelativeTo = relativeTo.toAbsolutePath();
        // Paths on different roots, such as two Windows drives, cannot be relativized, so the
        // absolute path is returned instead.
        if (absPath.getRoot() != null && absRelativeTo.getRoot() != null && !absPath.getRoot().equals(absRelativeTo.getRoot())) {
            return absPath.toString();
        }
        return absRelativeTo.relativize(absPath).toString();
    }
}

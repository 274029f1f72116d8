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
    /**
     * Read once at class load from environment variables; null means no known CI, and only then
     * are file URIs produced.
     */
    private static final @Nullable BuildEnvironment CI_ENVIRONMENT = BuildEnvironment.build(System::getenv);

    /**
     * The link() methods produce a link that can be opened from the console to open the file at the path in an IDE or other GUI.
     *
     * @param path A path that may be relative or absolute
     * @return A String that is recognized by most IDEs and other GUIs as a link.
     */
    public static String link(Path path) {
        // Path.startsWith compares whole name elements, so "./a" matches "." but ".a" does not.
        if (path.startsWith(CWD_PATH)) {
            return link(path, CWD_PATH);
        } else if (path.startsWith(ROOT_PATH)) {
            return link(path, ROOT_PATH);
        }
        return link(path, Paths.get(""));
    }

    public static String link(Path path, Path relativeTo) {
        if (CI_ENVIRONMENT instanceof JenkinsBuildEnvironment) {
            //On CI provide a link to the file that can be opened in a browser on the CI environment
            JenkinsBuildEnvironment jenkins = (JenkinsBuildEnvironment) CI_ENVIRONMENT;
            String buildUrl = jenkins.getBuildUrl();
            return buildUrl + "artifact/" + relativeTo.relativize(path).toString().replace('\\', '/') + "/*view*/";
        }

        if (CI_ENVIRONMENT == null) {
            String uri = path.normalize().toUri().toString();
            if (OperatingSystem.isWindowsSubsystemForLinux()) {
                // if the path is in a mounted drive file system link to that drive
                if (uri.startsWith("file:///mnt/")) {
                    uri = uri.replaceFirst("file:///mnt/(\\w)/", "file:///$1:/");
                } else {
                    // Otherwise, reference the file in the WSL file system
                    uri = uri.replaceFirst("file:///", "file://wsl\\$/" + System.getenv("WSL_DISTRO_NAME") + "/");
                }
            }
            return uri;
        }
        // If the path is on the same drive, use a relative path,
        // but if they are on different drives (or relative to the root), use an absolute path.

        Path absPath = path.toAbsolutePath();
        Path absRelativeTo = relativeTo.toAbsolutePath();

        Path relativeToRoot = absRelativeTo.getRoot();
        // Relativizing paths with different roots, such as two Windows drives, is not possible, so
        // the absolute path is used then, and also when relativeTo is itself the root.
        @SuppressWarnings("ConstantValue")
        boolean useAbsolutePath = absPath.getRoot() != null && relativeToRoot != null &&
                                  (!absPath.getRoot().equals(relativeToRoot) || absRelativeTo.equals(relativeToRoot));
        if (useAbsolutePath) {
            return absPath.toString();
        }
        return absRelativeTo.relativize(absPath).toString();
    }
}

/*
 * Resolves the maven.settings value to the canonical path of an existing settings file. It accepts
 * a literal path, a $NAME or ${NAME} environment reference and a leading tilde, and gives null for
 * unusable values.
 */
package io.moderne.cli.build.step;

import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MavenSettingsConfiguration {
    public static final Property<Path> CONFIGURED = new ObjectProperty<>("maven.settings", (ignored, settings) -> {
        Pattern pattern = Pattern.compile("^\\$\\{?([^${}]+)}?$");
        Matcher matcher = pattern.matcher(settings);
        Path path;
        if (matcher.matches()) {
            String envVar = matcher.group(1);
            String envValue = System.getenv(envVar);
            if (envValue == null) {
                return null;
            }
            path = Paths.get(envValue);
        } else {
            path = Paths.get(settings);
        }

        if (path.toString().startsWith("~")) {
            path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }

        // Relative paths resolve against the JVM's current working directory, so the same setting
        // can point elsewhere when run from another directory.
        path = path.toAbsolutePath();
        // Missing files and directories are both rejected here.
        if (!Files.isRegularFile(path)) {
            return null;
        }

        try {
            return path.toFile().getCanonicalFile().toPath();
        } catch (IOException e) {
            return null;
        }
    }, Path::toString);
}

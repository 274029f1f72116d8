/*
 * Resolves the build.style.dorlerio setting to a canonical file path. An environment reference or
 * literal path is tilde-expanded, made absolute, checked to be a regular file and canonicalized,
 * with null for any failure.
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

public class DorleRioStyleConfiguration {

    public static final Property<Path> CONFIGURED = new ObjectProperty<>("build.style.dorlerio", (ignored, settings) -> {
        Pattern pattern = Pattern.compile("^\\$\\{?([^${}]+)}?$");
        Matcher matcher = pattern.matcher(settings);
        Path path;
        if (matcher.matches()) {
            String envVar = matcher.group(1);
            String envValue = System.getenv(envVar);
            // An unset variable gives null rather than falling back to the literal text.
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

        path = path.toAbsolutePath();
        if (!Files.isRegularFile(path)) {
            return null;
        }

        try {
            // Canonicalizing resolves . and .. segments and symbolic links; an I/O error here also
            // yields null.
            return path.toFile().getCanonicalFile().toPath();
        } catch (IOException e) {
            return null;
        }
    }, Path::toString);

}

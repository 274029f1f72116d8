package io.moderne.cli.build.step;

import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckstyleConfiguration {

    public static final Property<Path> CONFIGURED = new ObjectProperty<>("build.style.checkstyle", (ignored, settings) -> {
        // Matches a whole value like ${STYLE} or $STYLE and captures the name; each brace is
        // optional on its own, so ${STYLE also matches.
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

        // For ~/style.xml the tilde becomes user.home; quoteReplacement keeps any backslashes or
        // dollar signs in that path literal.
        if (path.toString().startsWith("~")) {
            path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        }

        path = path.toAbsolutePath();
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

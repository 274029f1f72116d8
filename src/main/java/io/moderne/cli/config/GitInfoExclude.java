/*
 * Maintains the lines of a repository's .git/info/exclude file. Adding merges the new lines after
 * the existing ones in first-seen order without duplicates. Removing rewrites the file without any
 * line exactly equal to the argument. Each call rereads the file, so nothing is cached between
 * calls.
 */
package io.moderne.cli.config;

import io.moderne.cli.utils.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public final class GitInfoExclude {
    private Path excludeFile;

    public GitInfoExclude(Path directory) {
        this.excludeFile = directory.resolve(".git/info/exclude");
    }

    @SneakyThrows
    public final void addExcludeLines(String... lines) {
        // LinkedHashSet keeps the existing lines in order and drops duplicates, both lines already
        // in the file and repeated arguments.
        Set<String> content = new LinkedHashSet<>();
        if (!excludeFileExists()) {
            FileUtils.createDirectoriesIfNotExists(excludeFile.getParent());
        } else {
            content.addAll(Files.readAllLines(excludeFile));
        }
        // addAll returns false when every given line is already present, and then the file is left
        // untouched.
        if (content.addAll(Arrays.asList(lines))) {
            // The whole content is written, so the file is replaced rather than appended to
            Files.write(excludeFile, ("\n" + String.join("\n", content)).getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    @SneakyThrows
    public final void removeExcludeLine(String line) {
        if (excludeFileExists() && Files.readAllLines(excludeFile).stream().anyMatch(l -> l.equals(line))) {
            Files.write(excludeFile, Files.readAllLines(excludeFile).stream()
                    .filter(l -> !l.equals(line))
                    .collect(Collectors.joining("\n"))
                    .getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    private boolean excludeFileExists() {
        return Files.exists(excludeFile);
    }
}

/*
 * Filters the paths a parser accepts under a repository root by file size and by inclusion rules,
 * which see each path relative to that root.
 */
package io.moderne.cli.build;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.dorlerio.polyglot.OmniParser;

public class BuildFilter implements Predicate<Path> {

    @Override
    public boolean test(Path sourceFile) {
        long maxFileSizeInMegaBytes = 10_000_000;
        // File length is counted in bytes, so a file of 10,000,000 bytes or more fails.
        return sourceFile.toFile().length() < maxFileSizeInMegaBytes;
    }

    public List<Path> accepted(OmniParser parser, FileInclusion fileInclusion, Path repositoryRoot) {
        return parser.acceptedPaths(repositoryRoot)
                .stream()
                .filter(this)
                .filter(path -> fileInclusion.isIncluded(repositoryRoot.relativize(path)))
                .collect(Collectors.toList());
    }
}

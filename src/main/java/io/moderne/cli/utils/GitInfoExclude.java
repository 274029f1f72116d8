package io.moderne.cli.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class GitInfoExclude {
    Path file;

    public GitInfoExclude(Path repositoryDir) {
        // The location is resolved once here. Later changes to .git are not picked up.
        this.file = resolveExcludeFile(repositoryDir.resolve(".git"));
    }

    /**
     * Resolves the exclude file path following git submodule and worktree conventions.
     * <p>
     * If {@code gitPath} is a regular file (gitlink for submodules or worktrees),
     * the {@code gitdir:} field is followed to the worktree-specific directory,
     * and then through {@code commondir}, if present, to the common git directory.
     * <p>
     * If {@code gitPath} is a directory (normal repository), the exclude file
     * is resolved relative to that directory.
     */
    private static Path resolveExcludeFile(Path gitPath) {
        if (Files.isRegularFile(gitPath)) {
            try {
                List<String> lines = Files.readAllLines(gitPath);
                for (String line : lines) {
                    // Only the first gitdir line is used.
                    if (line.startsWith("gitdir:")) {
                        String dir = line.substring("gitdir:".length()).trim();
                        Path worktreeGitDir = Paths.get(dir);
                        if (!worktreeGitDir.isAbsolute()) {
                            // A relative path is resolved against the working tree
                            worktreeGitDir = gitPath.getParent().resolve(worktreeGitDir).normalize();
                        }
                        // Follow commondir when present
                        Path commondirFile = worktreeGitDir.resolve("commondir");
                        if (Files.isRegularFile(commondirFile)) {
                            try {
                                // The first non-blank line wins and is resolved relative to the
                                // worktree git dir. This way worktrees share the exclude file of
                                // the common git dir.
                                for (String commondirLine : Files.readAllLines(commondirFile)) {
                                    String commondir = commondirLine.trim();
                                    if (commondir.isEmpty()) {
                                        continue;
                                    }
                                    Path commonGitDir = Paths.get(commondir);
                                    if (!commonGitDir.isAbsolute()) {
                                        commonGitDir = worktreeGitDir.resolve(commonGitDir).normalize();
                                    }
                                    return commonGitDir.resolve("info").resolve("exclude");
                                }
                            } catch (IOException ignored) {
                                // Fall through to worktreeGitDir path
                            }
                        }
                        // This is reached when commondir is absent, unreadable or blank.
                        return worktreeGitDir.resolve("info").resolve("exclude");
                    }
                }
            } catch (IOException ignored) {
                // Fall through to directory case
            }
        }

        // This is also reached when a .git file has no gitdir line or cannot be read. The result
        // then points beneath that file.
        return gitPath.resolve("info").resolve("exclude");
    }

    public boolean contains(String line) throws IOException {
        // Lines must match exactly, with no trimming. A missing file yields false.
        return exists() && Files.readAllLines(file).stream().anyMatch(p -> p.equals(line));
    }

    public void add(String... lines) throws IOException {
        // The LinkedHashSet keeps the existing order, but on rewrite it also collapses duplicate
        // lines already present, including repeated blank lines.
        Set<String> content = new LinkedHashSet<>();
        if (!exists()) {
            FileUtils.createDirectoriesIfNotExists(file.getParent());
        } else {
            content.addAll(Files.readAllLines(file));
        }
        // The file is written only if at least one line is new. The content is rewritten with a
        // trailing newline.
        if (content.addAll(Arrays.asList(lines))) {
            Files.write(file,
                    (String.join("\n", content) + "\n").getBytes(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING
            );
        }
    }

    public void remove(String line) throws IOException {
        if (contains(line)) {
            // contains guarantees the file exists, so no CREATE option is needed. The rewritten
            // content has no trailing newline.
            Files.write(file,
                    Files.readAllLines(file).stream()
                            .filter(p -> !p.equals(line))
                            .collect(Collectors.joining("\n"))
                            .getBytes(),
                    StandardOpenOption.TRUNCATE_EXISTING
            );
        }
    }

    public boolean exists() {
        return Files.exists(file);
    }
}

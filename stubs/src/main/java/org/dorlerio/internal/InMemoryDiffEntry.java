// Stand-in for the outside refactoring engine's InMemoryDiffEntry: a git-style unified diff of two in-memory
// file contents, computed with Eclipse JGit's diff algorithm and hunk formatter.
package org.dorlerio.internal;

import org.dorlerio.Recipe;
import org.dorlerio.internal.lang.Nullable;
import org.eclipse.jgit.diff.DiffAlgorithm;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.FileMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

public class InMemoryDiffEntry implements AutoCloseable {
    private final @Nullable String oldPath;
    private final @Nullable String newPath;
    private final byte[] oldSource;
    private final byte[] newSource;
    private final FileMode oldMode;
    private final FileMode newMode;
    private final boolean binary;

    public InMemoryDiffEntry(@Nullable Path originalFilePath, @Nullable Path filePath, @Nullable Path relativeTo,
                             byte[] oldSource, byte[] newSource, Set<Recipe> recipesThatMadeChanges,
                             FileMode oldMode, FileMode newMode, boolean binary) {
        this.oldPath = path(originalFilePath, relativeTo);
        this.newPath = path(filePath, relativeTo);
        this.oldSource = oldSource;
        this.newSource = newSource;
        this.oldMode = oldMode;
        this.newMode = newMode;
        this.binary = binary;
    }

    private static @Nullable String path(@Nullable Path path, @Nullable Path relativeTo) {
        if (path == null) {
            return null;
        }
        Path p = relativeTo != null && path.isAbsolute() && relativeTo.isAbsolute() ? relativeTo.relativize(path) : path;
        return p.toString().replace('\\', '/');
    }

    /** The unified diff, or the empty string when nothing changed. */
    public String getDiff(boolean ignoreAllWhitespace) {
        boolean missingOld = oldMode == FileMode.MISSING || oldPath == null;
        boolean missingNew = newMode == FileMode.MISSING || newPath == null;
        String a = missingOld ? newPath : oldPath;
        String b = missingNew ? oldPath : newPath;
        boolean renamed = !missingOld && !missingNew && !oldPath.equals(newPath);

        EditList edits = new EditList();
        RawText oldText = new RawText(missingOld ? new byte[0] : oldSource);
        RawText newText = new RawText(missingNew ? new byte[0] : newSource);
        boolean contentChanged;
        if (binary) {
            contentChanged = !Arrays.equals(oldSource, newSource);
        } else {
            edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM).diff(
                    ignoreAllWhitespace ? RawTextComparator.WS_IGNORE_ALL : RawTextComparator.DEFAULT, oldText, newText);
            contentChanged = !edits.isEmpty();
        }
        if (!contentChanged && !renamed && missingOld == missingNew && oldMode.equals(newMode)) {
            return "";
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder header = new StringBuilder();
        header.append("diff --git a/").append(a).append(" b/").append(b).append('\n');
        if (missingOld) {
            header.append("new file mode ").append(mode(newMode)).append('\n');
        } else if (missingNew) {
            header.append("deleted file mode ").append(mode(oldMode)).append('\n');
        } else {
            if (!oldMode.equals(newMode)) {
                header.append("old mode ").append(mode(oldMode)).append('\n')
                        .append("new mode ").append(mode(newMode)).append('\n');
            }
            if (renamed) {
                header.append("rename from ").append(oldPath).append('\n')
                        .append("rename to ").append(newPath).append('\n');
            }
        }
        if (binary) {
            if (contentChanged || missingOld || missingNew) {
                header.append("Binary files ").append(missingOld ? "/dev/null" : "a/" + a)
                        .append(" and ").append(missingNew ? "/dev/null" : "b/" + b).append(" differ\n");
            }
            return header.toString();
        }
        if (contentChanged) {
            header.append("--- ").append(missingOld ? "/dev/null" : "a/" + a).append('\n');
            header.append("+++ ").append(missingNew ? "/dev/null" : "b/" + b).append('\n');
        }
        out.writeBytes(header.toString().getBytes(StandardCharsets.UTF_8));
        if (contentChanged) {
            try (DiffFormatter formatter = new DiffFormatter(out)) {
                formatter.format(edits, oldText, newText);
                formatter.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String mode(FileMode mode) {
        return Integer.toOctalString(mode.getBits());
    }

    @Override
    public void close() {
    }
}

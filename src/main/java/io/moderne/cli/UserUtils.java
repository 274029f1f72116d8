package io.moderne.cli;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.util.SystemReader;
import org.jspecify.annotations.Nullable;

public class UserUtils {
    private UserUtils() {
    }

    /**
     * The user.email of the user's git configuration, or null when none is set or it can't be read.
     */
    public static @Nullable String findGitEmail() {
        try {
            return SystemReader.getInstance().getUserConfig().getString("user", null, "email");
        } catch (IOException | ConfigInvalidException e) {
            return null;
        }
    }
}

/*
 * Immutable result of a build: the result of each build tool's step, the total build time, and the
 * time saved by build avoidance. A build counts as successful only if it has at least one step and
 * every step succeeded.
 */
package io.moderne.cli.commands.build;

import java.time.Duration;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class BuildResults {
    @Getter
    List<BuildStepResult> buildTools;
    Duration buildTime;
    @Getter
    Duration avoidanceTimeSavings;

    /**
     * Returns false on the first failed step; an empty list also yields false, so a build with no
     * tool steps never counts as successful.
     */
    public boolean isSuccessful() {
        for (BuildStepResult toolResult : buildTools) {
            if (!toolResult.isSuccess()) {
                return false;
            }
        }
        return !buildTools.isEmpty();
    }

    public boolean hasAvoidanceTimeSavings() {
        // Any non-zero duration counts as a saving, so an unset saving must be Duration.ZERO, not
        // null, or this throws.
        return !avoidanceTimeSavings.equals(Duration.ZERO);
    }
}

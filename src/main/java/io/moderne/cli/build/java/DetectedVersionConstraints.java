package io.moderne.cli.build.java;

import io.moderne.cli.jdk.JavaVersionConstraint;
import io.moderne.cli.jdk.JavaVersionRange;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The Java version constraints found in a project's build files, in the order found, each once.
 */
class DetectedVersionConstraints {
    private final List<JavaVersionConstraint> constraints = new ArrayList<>();

    void add(JavaVersionConstraint constraint) {
        if (!constraints.contains(constraint)) {
            constraints.add(constraint);
        }
    }

    /**
     * A range the build names outright, such as the enforcer plugin's requireJavaVersion.
     */
    void add(String reason, JavaVersionRange range) {
        add(new JavaVersionConstraint(reason, range).required(true));
    }

    /**
     * Something that exists only from this Java version on, such as a compiler flag.
     */
    void atLeast(String reason, int version) {
        add(reason, JavaVersionRange.of(version, Integer.MAX_VALUE));
    }

    /**
     * Something that works only up to this Java version.
     */
    void atMost(String reason, int version) {
        add(reason, JavaVersionRange.of(Integer.MIN_VALUE, version));
    }

    /**
     * A source or release level: a JDK older than it cannot compile the sources, and the JDK of
     * exactly that version is preferred.
     */
    void source(String reason, int version) {
        atLeast(reason, version);
        add(new JavaVersionConstraint(reason, JavaVersionRange.of(version)));
    }

    Collection<JavaVersionConstraint> getConstraints() {
        return new ArrayList<>(constraints);
    }

    void writeConstraintsToLog(@Nullable Path buildLog) {
        Map<String, Object> fields = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();
        for (JavaVersionConstraint constraint : constraints) {
            lines.add(constraint.toString());
        }
        fields.put("Detected Java version constraints", lines);
        LogUtils.logCommandInfo(buildLog, fields);
    }
}

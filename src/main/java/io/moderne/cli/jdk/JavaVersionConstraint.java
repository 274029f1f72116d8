package io.moderne.cli.jdk;

import io.moderne.cli.version.VersionConstraint;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A range of Java majors a project was found to need, and where it was found. A constraint that is
 * not required is a preference: JDK selection follows it when an installed JDK meets it.
 */
@Value
@AllArgsConstructor
public class JavaVersionConstraint {
    String reason;
    JavaVersionRange range;
    boolean required;

    public JavaVersionConstraint(String reason, JavaVersionRange range) {
        this(reason, range, false);
    }

    public JavaVersionConstraint required(boolean required) {
        return new JavaVersionConstraint(reason, range, required);
    }

    /**
     * The same constraint as {@code JavaRuntime.selectJavaHome} takes it.
     */
    public VersionConstraint toVersionConstraint() {
        return new VersionConstraint(reason, range.toVersionRange(), !required);
    }

    @Override
    public String toString() {
        return reason + " => " + range + (required ? " (required)" : "");
    }
}

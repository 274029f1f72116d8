package io.moderne.cli.build;

import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Handles environment variable configuration for build execution.
 * Resolves variable references and validates KEY=VALUE format.
 */
@RequiredArgsConstructor
public class BuildEnvironmentVariables {

    /**
     * Property for configuring environment variables.
     */
    public static final Property<List<String>> CONFIGURED =
            new ObjectProperty<>("build.environment");

    /**
     * Pattern for resolving environment variable references.
     * Follows shell variable syntax. Supports:
     * - ${VAR} - simple variable reference
     * - $VAR - shorthand variable reference
     * - %VAR% - Windows-style variable reference
     *
     * The pattern also handles edge cases gracefully - incomplete patterns like
     * ${incomplete or $ are left as-is.
     */
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile(
            "\\$\\{([^}]+)\\}|\\$([A-Za-z_][A-Za-z0-9_]*)|%([A-Za-z_][A-Za-z0-9_]*)%");

    /**
     * Consulted only after variables defined earlier in the configured list, which take precedence
     * over it.
     */
    private final Map<String, String> systemEnv;

    /**
     * Apply environment variables configured in {@link #CONFIGURED}.
     */
    public static void applyEnvironment(Map<String, String> systemEnv,
                                        RepositoryDirectory repoDir,
                                        ExecShell exec) {
        // A missing setting applies nothing, because the list is only read when it is non-null.
        new BuildEnvironmentVariables(systemEnv).applyEnvironment(
                CONFIGURED.get(repoDir),
                exec);
    }

    /**
     * Prepare a reusable environment for operations that execute subprocesses.
     */
    public static Consumer<ExecShell> applyEnvironment(
            Map<String, String> systemEnv,
            @Nullable List<String> environment) {
        // Parsing and validation are deferred until the returned consumer runs, so a malformed
        // entry throws then, each time the consumer runs.
        return new BuildEnvironmentVariables(systemEnv)
                .applyEnvironment(environment);
    }

    private void applyEnvironment(@Nullable List<String> environment, ExecShell exec) {
        if (environment != null) {
            // Track environment variables configured so far to support ordered dependencies
            Map<String, String> resolvedVars = new LinkedHashMap<>();

            for (String prop : environment) {
                // Only the first '=' splits, so "A=b=c" gives key "A" and value "b=c".
                int equalsIndex = prop.indexOf('=');
                // Rejects entries with no '=' and entries with an empty key such as "=x".
                if (equalsIndex > 0) {
                    String key = prop.substring(0, equalsIndex);
                    String value = prop.substring(equalsIndex + 1);

                    // Resolve environment variable references against both
                    // system environment and previously configured variables
                    String resolvedValue = resolveEnvironmentVariables(value, resolvedVars);

                    // Store for future reference and apply
                    resolvedVars.put(key, resolvedValue);
                    // Entries are applied in list order, so entries before a malformed one have
                    // already reached the builder when it throws. A repeated key keeps its last
                    // value for later references.
                    exec.env(key, resolvedValue);
                } else {
                    throw new IllegalArgumentException("Invalid environment variable specification: " + prop);
                }
            }
        }
    }

    private Consumer<ExecShell> applyEnvironment(@Nullable List<String> environment) {
        return exec -> applyEnvironment(environment, exec);
    }

    /**
     * Resolve environment variable references in a string value.
     * Supports multiple levels of nesting and indirect references.
     * For example: X=foo, Y=${X}, Z=${Y} will resolve Z to "foo".
     *
     * @param value        The value that may contain environment variable references
     * @param resolvedVars Already resolved environment variables from previous properties
     * @return The value with environment variable references resolved
     */
    private String resolveEnvironmentVariables(String value, Map<String, String> resolvedVars) {
        // Keep resolving until no more variables are found (handles nested references)
        String previousValue;
        String currentValue = value;
        // Caps runaway growth. If A was stored as "a$A", a later "$A" gains one "a" per pass and
        // is returned after 100 passes still containing "$A".
        int maxIterations = 100; // Prevent infinite loops

        for (int i = 0; i < maxIterations; i++) {
            previousValue = currentValue;
            currentValue = resolveOnce(currentValue, resolvedVars);

            // If value didn't change, we've resolved everything
            if (currentValue.equals(previousValue)) {
                // Unknown references are left as written, so they reach a fixed point here instead
                // of looping.
                break;
            }
        }

        return currentValue;
    }

    /**
     * Resolve one level of environment variable references.
     *
     * @param value        The value to resolve
     * @param resolvedVars Already resolved environment variables
     * @return The value with one level of variable references resolved
     */
    private String resolveOnce(String value, Map<String, String> resolvedVars) {
        Matcher matcher = ENV_VAR_PATTERN.matcher(value);
        StringBuffer result = new StringBuffer();

        // The ${...} branch accepts any characters but '}', so "${A B}" looks up "A B". $VAR and
        // %VAR% require identifier characters.
        while (matcher.find()) {
            // Extract variable name from one of the three capture groups
            String varName = matcher.group(1) != null ? matcher.group(1) :  // ${VAR}
                    matcher.group(2) != null ? matcher.group(2) :  // $VAR
                            matcher.group(3);                              // %VAR%

            // Look up the variable value - check resolved vars first, then system env
            String envValue = resolvedVars.getOrDefault(varName, systemEnv.get(varName));

            // Inserted text is scanned again on the next pass, so a value that contains "$HOME" is
            // expanded as well.
            if (envValue != null) {
                // Use the resolved value (handles both existing and empty values)
                matcher.appendReplacement(result, Matcher.quoteReplacement(envValue));
            } else {
                // Keep the original reference if variable is not found
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
            }
        }

        // With no matches this returns the input unchanged.
        matcher.appendTail(result);
        return result.toString();
    }
}

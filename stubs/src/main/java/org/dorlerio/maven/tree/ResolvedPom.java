// Stand-in for the outside refactoring engine's ResolvedPom: only the members this program calls.
package org.dorlerio.maven.tree;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

/**
 * A POM with its properties made ready for placeholder substitution. Only the file's own
 * declarations count: parents and imported BOMs are not read.
 */
@Value
public class ResolvedPom {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    Pom requested;
    Map<String, String> properties;

    public List<Dependency> getRequestedDependencies() {
        return requested.getDependencies();
    }

    public List<Plugin> getPlugins() {
        return requested.getPlugins();
    }

    public List<Plugin> getPluginManagement() {
        return requested.getPluginManagement();
    }

    /**
     * Replaces ${...} placeholders from the POM's properties, project coordinates, env.* and
     * system properties, repeatedly (properties may refer to properties). Unknown placeholders stay.
     */
    public @Nullable String getValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String result = value;
        for (int depth = 0; depth < 10 && result.contains("${"); depth++) {
            Matcher m = PLACEHOLDER.matcher(result);
            StringBuilder sb = new StringBuilder();
            boolean changed = false;
            while (m.find()) {
                String replacement = lookup(m.group(1));
                changed |= replacement != null;
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? m.group(0) : replacement));
            }
            m.appendTail(sb);
            result = sb.toString();
            if (!changed) {
                break;
            }
        }
        return result;
    }

    private @Nullable String lookup(String key) {
        String v = properties.get(key);
        if (v != null) {
            return v;
        }
        switch (key) {
            case "project.groupId": case "pom.groupId": case "groupId":
                return requested.getGav().getGroupId();
            case "project.artifactId": case "pom.artifactId": case "artifactId":
                return requested.getGav().getArtifactId();
            case "project.version": case "pom.version": case "version":
                return requested.getGav().getVersion();
            case "project.basedir": case "basedir":
                return requested.getSourcePath() == null || requested.getSourcePath().getParent() == null ? null :
                        requested.getSourcePath().getParent().toString();
            default:
                break;
        }
        if (key.startsWith("env.")) {
            return System.getenv(key.substring(4));
        }
        return System.getProperty(key);
    }
}

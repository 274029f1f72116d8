/*
 * Holds the versions, libraries and plugins tables of a Gradle version catalog as bound by
 * Jackson, and flattens the last two into lookups from coordinate or plugin id to a version
 * string. Each lookup builds a new HashMap, returns it empty when its table is absent, and
 * resolves references through the versions table; entries it cannot resolve are left out.
 */
package io.moderne.cli.build.java;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import org.jspecify.annotations.Nullable;

/**
 * Gradle version catalog structure in libs.versions.toml
 */
public class LibsVersionsCatalog {
    /**
     * Null when the TOML has no such table; libraries and plugins are read as generic maps, so
     * their entries may be strings or nested maps.
     */
    @Getter
    @Nullable
    private Map<String, String> versions;

    @Getter
    @Nullable
    private Map<String, Object> libraries;

    @Getter
    @Nullable
    private Map<String, Object> plugins;

    /**
     * Returns group:name mapped to version. A table entry takes its coordinate from module, or
     * else from group and name; a literal version.ref key takes precedence over version, and an
     * entry with no coordinate is skipped.
     */
    public Map<String, String> getLibraryVersions() {
        Map<String, String> result = new HashMap<>();
        if (libraries == null) return result;

        for (Map.Entry<String, Object> entry : libraries.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> libMap = (Map<String, Object>) value;
                String module = null;
                if (libMap.containsKey("module")) {
                    module = libMap.get("module").toString();
                } else if (libMap.containsKey("name") && libMap.containsKey("group")) {
                    module = libMap.get("group") + ":" + libMap.get("name");
                }
                // A reference missing from versions leaves the library out.
                if (module != null && libMap.containsKey("version.ref") && versions != null) {
                    String versionRef = libMap.get("version.ref").toString();
                    String version = versions.get(versionRef);
                    if (version != null) result.put(module, version);
                } else if (module != null && libMap.containsKey("version")) {
                    Object versionObj = libMap.get("version");
                    String version = null;
                    if (versionObj instanceof Map) {
                        Map<?, ?> versionMap = (Map<?, ?>) versionObj;
                        // For a version table, `ref` is resolved from the versions table, otherwise
                        // only `require` is read, and other keys leave the library without a version.
                        if (versionMap.containsKey("ref") && versions != null) {
                            version = versions.get(versionMap.get("ref").toString());
                        } else if (versionMap.containsKey("require")) {
                            version = versionMap.get("require").toString();
                        }
                    } else {
                        // Any non-table version, such as a plain string, is used as-is through
                        // toString.
                        version = versionObj.toString();
                    }
                    if (version != null) result.put(module, version);
                }
            } else if (value instanceof String) {
                // String shorthand must split into exactly three parts:
                // "com.android.tools.build:gradle:8.2.0" gives key com.android.tools.build:gradle
                // and version 8.2.0, while a string without a version is skipped.
                String[] parts = value.toString().split(":");
                if (parts.length == 3) result.put(parts[0] + ":" + parts[1], parts[2]);
            }
        }
        return result;
    }

    /**
     * Returns plugin id mapped to version. A table entry needs an id, and its version is either a
     * plain string or a table whose ref is looked up in versions; any other form leaves the plugin
     * out.
     */
    public Map<String, String> getPluginVersions() {
        Map<String, String> result = new HashMap<>();
        if (plugins == null) return result;

        for (Map.Entry<String, Object> entry : plugins.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> pluginMap = (Map<String, Object>) value;
                if (pluginMap.containsKey("id")) {
                    String id = pluginMap.get("id").toString();
                    String version = null;
                    if (pluginMap.containsKey("version")) {
                        Object versionObj = pluginMap.get("version");
                        if (versionObj instanceof Map) {
                            Map<?, ?> versionMap = (Map<?, ?>) versionObj;
                            Object versionRef = versionMap.get("ref");
                            if (versionRef != null && versions != null) {
                                version = versions.get(versionRef.toString());
                            }
                        } else if (versionObj instanceof String) {
                            version = versionObj.toString();
                        }
                    }
                    if (version != null) result.put(id, version);
                }
            } else if (value instanceof String) {
                String[] parts = value.toString().split(":");
                // String shorthand must split into exactly two parts, e.g.
                // "com.android.application:8.1.0".
                if (parts.length == 2) result.put(parts[0], parts[1]);
            }
        }
        return result;
    }
}

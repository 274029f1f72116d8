// Stand-in for the outside refactoring engine's Gradle RewriteExtension: only the members this program calls.
package org.dorlerio.gradle;

import java.io.File;
import java.util.Map;
import java.util.function.Supplier;
import org.gradle.api.Project;

/** Holds a project and where its Checkstyle configuration comes from. */
public class RewriteExtension {
    private final Project project;
    private Supplier<File> checkstyleConfigProvider = () -> null;
    private Supplier<Map<String, Object>> checkstylePropertiesProvider = Map::of;

    public RewriteExtension(Project project) {
        this.project = project;
    }

    public void setCheckstyleConfigProvider(Supplier<File> checkstyleConfigProvider) {
        this.checkstyleConfigProvider = checkstyleConfigProvider;
    }

    public void setCheckstylePropertiesProvider(Supplier<Map<String, Object>> checkstylePropertiesProvider) {
        this.checkstylePropertiesProvider = checkstylePropertiesProvider;
    }
}

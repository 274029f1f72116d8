// Stand-in for the outside refactoring engine's Kotlin style Autodetect: samples source files and builds the
// "org.dorlerio.kotlin.Autodetect" named styles.
package org.dorlerio.kotlin.style;

import java.util.Set;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.style.NamedStyles;

public class Autodetect extends NamedStyles {
    public Autodetect() {
        super(Tree.randomId(), "org.dorlerio.kotlin.Autodetect", "Auto-detected", "Automatically detected styles from a repository's existing code.", Set.of());
    }

    public static Detector detector() {
        return new Detector();
    }

    public static class Detector {
        /** The plain stand-in knows no Kotlin formatting, so a sample adds nothing to the styles. */
        public void sample(SourceFile sourceFile) {
        }

        public Autodetect build() {
            return new Autodetect();
        }
    }
}

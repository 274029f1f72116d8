// Stand-in for the outside refactoring engine's XML style Autodetect: samples documents and builds the
// "org.dorlerio.xml.Autodetect" named styles.
package org.dorlerio.xml.style;

import org.dorlerio.Tree;
import org.dorlerio.style.NamedStyles;
import org.dorlerio.xml.tree.Xml;

import java.util.Set;

public class Autodetect extends NamedStyles {
    public Autodetect() {
        super(Tree.randomId(), "org.dorlerio.xml.Autodetect", "Auto-detected", "Automatically detected styles from a repository's existing code.", Set.of());
    }

    public static Detector detector() {
        return new Detector();
    }

    public static class Detector {
        /** The plain stand-in knows no XML formatting, so a sample adds nothing to the styles. */
        public void sample(Xml.Document document) {
        }

        public Autodetect build() {
            return new Autodetect();
        }
    }
}

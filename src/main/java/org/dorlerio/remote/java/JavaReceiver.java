package org.dorlerio.remote.java;

import org.dorlerio.java.tree.J;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives Java compilation units as the engine stand-in keeps them: path, markers and text.
 */
public class JavaReceiver extends PlainSourceFileReceiver<J.CompilationUnit> {
    public JavaReceiver() {
        super(J.CompilationUnit::new);
    }
}

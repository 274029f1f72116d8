package org.dorlerio.remote.python;

import org.dorlerio.python.tree.Py;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives Python compilation units as the engine stand-in keeps them: path, markers and text.
 */
public class PythonReceiver extends PlainSourceFileReceiver<Py.CompilationUnit> {
    public PythonReceiver() {
        super(Py.CompilationUnit::new);
    }
}

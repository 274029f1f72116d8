package org.dorlerio.remote.csharp;

import org.dorlerio.csharp.tree.Cs;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives C# compilation units as the engine stand-in keeps them: path, markers and text.
 */
public class CSharpReceiver extends PlainSourceFileReceiver<Cs.CompilationUnit> {
    public CSharpReceiver() {
        super(Cs.CompilationUnit::new);
    }
}

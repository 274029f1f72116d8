package org.dorlerio.remote.xml;

import org.dorlerio.xml.tree.Xml;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives XML documents as the engine stand-in keeps them: path, markers and text.
 */
public class XmlReceiver extends PlainSourceFileReceiver<Xml.Document> {
    public XmlReceiver() {
        super(Xml.Document::new);
    }
}

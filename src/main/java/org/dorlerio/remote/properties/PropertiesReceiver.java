package org.dorlerio.remote.properties;

import org.dorlerio.properties.tree.Properties;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives properties files as the engine stand-in keeps them: path, markers and text.
 */
public class PropertiesReceiver extends PlainSourceFileReceiver<Properties.File> {
    public PropertiesReceiver() {
        super(Properties.File::new);
    }
}

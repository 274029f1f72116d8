package org.dorlerio.remote.yaml;

import org.dorlerio.yaml.tree.Yaml;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives YAML documents as the engine stand-in keeps them: path, markers and text.
 */
public class YamlReceiver extends PlainSourceFileReceiver<Yaml.Documents> {
    public YamlReceiver() {
        super(Yaml.Documents::new);
    }
}

package org.dorlerio.remote.json;

import org.dorlerio.json.tree.Json;
import org.dorlerio.remote.PlainSourceFileReceiver;

/**
 * Receives JSON documents as the engine stand-in keeps them: path, markers and text.
 */
public class JsonReceiver extends PlainSourceFileReceiver<Json.Document> {
    public JsonReceiver() {
        super(Json.Document::new);
    }
}

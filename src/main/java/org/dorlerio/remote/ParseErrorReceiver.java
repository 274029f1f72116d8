package org.dorlerio.remote;

import org.dorlerio.tree.ParseError;

/**
 * Receives files a parser failed on: path, markers (with the parse exception) and text.
 */
public class ParseErrorReceiver extends PlainSourceFileReceiver<ParseError> {
    public ParseErrorReceiver() {
        super(ParseError::new);
    }
}

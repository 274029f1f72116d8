package org.dorlerio.remote;

import java.io.InputStream;

import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;

/**
 * A source file whose content is not held in the tree but read from elsewhere when it is written
 * out, such as a file a recipe adds from a URL.
 */
public interface Remote extends SourceFile {

    /**
     * The file's content. The caller closes the stream.
     */
    InputStream getInputStream(ExecutionContext ctx);
}

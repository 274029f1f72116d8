// Stand-in for the outside refactoring engine's MavenParsingException: only the members this program calls.
package org.dorlerio.maven.internal;

public class MavenParsingException extends Exception {
    public MavenParsingException(String message) {
        super(message);
    }

    public MavenParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the outside refactoring engine's RemoteException: a failure reported with a sanitized stack trace.
package org.dorlerio.polyglot;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

@Getter
public class RemoteException extends RuntimeException {
    private final String sanitizedStackTrace;
    private final List<String> fixSuggestions;
    private final boolean partialSuccess;

    private RemoteException(String message, @Nullable Throwable cause) {
        super(message, cause);
        this.sanitizedStackTrace = sanitizeStackTrace(cause == null ? this : cause);
        this.fixSuggestions = List.of();
        this.partialSuccess = false;
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    /** The stack trace without the frames of reflection and lambda plumbing. */
    public static String sanitizeStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString().lines()
                .filter(line -> !(line.trim().startsWith("at ") && (line.contains("jdk.internal.reflect.") ||
                                                                   line.contains("java.lang.reflect.Method.invoke") ||
                                                                   line.contains("java.lang.invoke."))))
                .collect(Collectors.joining("\n"));
    }

    public static class Builder {
        private final String message;
        private @Nullable Throwable cause;

        Builder(String message) {
            this.message = message;
        }

        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public RemoteException build() {
            return new RemoteException(message, cause);
        }
    }
}

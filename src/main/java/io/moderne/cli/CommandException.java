/*
 * An unchecked exception that carries a message for the user, a list of suggested fixes and three
 * display flags: whether to show the stack, whether to show the cause, and whether the run partly
 * succeeded. The constructors always leave showStack and showCause true and partialSuccess false.
 * Only the nested Builder can change these flags, by writing them onto the instance after it is
 * built. The Ansi overloads turn styled text into a plain string before storing it.
 */
package io.moderne.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.lang.Nullable;

public class CommandException extends RuntimeException {
    private final String message;
    private final List<String> fixSuggestions;
    private boolean showStack = true;
    private boolean showCause = true;
    private boolean partialSuccess;

    public CommandException(Ansi message, String... fixSuggestions) {
        this(message.toString(), fixSuggestions);
    }

    public CommandException(String message, String... fixSuggestions) {
        this(message, null, fixSuggestions);
    }

    public CommandException(String message, @Nullable Throwable cause, String... fixSuggestions) {
        super(message, cause);
        this.message = message;
        // Copies the varargs into a new ArrayList. getFixSuggestions returns this same list, so
        // anything a caller adds to it stays with the exception.
        this.fixSuggestions = new ArrayList<>(Arrays.asList(fixSuggestions));
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    public static Builder builder(Ansi message) {
        return new Builder(message.toString());
    }

    @Override
    public String getMessage() {
        return message;
    }

    public List<String> getFixSuggestions() {
        return fixSuggestions;
    }

    public boolean isShowStack() {
        return showStack;
    }

    public boolean isShowCause() {
        return showCause;
    }

    public boolean isPartialSuccess() {
        return partialSuccess;
    }

    public static class Builder {
        private final String message;
        private final List<String> suggestions = new ArrayList<>();
        private @Nullable Throwable cause;
        private boolean showStack = true;
        private boolean showCause = true;
        private boolean partialSuccess;

        private Builder(String message) {
            this.message = message;
        }

        public Builder cause(@Nullable Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder suggest(String suggestion) {
            suggestions.add(suggestion);
            return this;
        }

        public Builder suggest(Ansi suggestion) {
            return suggest(suggestion.toString());
        }

        public Builder showStack(boolean showStack) {
            this.showStack = showStack;
            return this;
        }

        public Builder showCause(boolean showCause) {
            this.showCause = showCause;
            return this;
        }

        public Builder partialSuccess(boolean partialSuccess) {
            this.partialSuccess = partialSuccess;
            return this;
        }

        public CommandException build() {
            // The flags cannot be passed through any constructor, so they are set on the new
            // instance afterwards. This works because a nested class can reach the outer class's
            // private fields. A Builder with no calls to suggest yields an empty suggestion list.
            CommandException e = new CommandException(message, cause, suggestions.toArray(new String[0]));
            e.showStack = showStack;
            e.showCause = showCause;
            e.partialSuccess = partialSuccess;
            return e;
        }
    }
}

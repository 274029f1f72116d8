package io.moderne.commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.lang.Nullable;

public class CommandException extends RuntimeException {
    private final String message;
    private final List<String> fixSuggestions;

    public CommandException(Ansi message, String... fixSuggestions) {
        this(message.toString(), fixSuggestions);
    }

    public CommandException(String message, String... fixSuggestions) {
        this(message, null, fixSuggestions);
    }

    public CommandException(String message, @Nullable Throwable cause, String... fixSuggestions) {
        super(message, cause);
        this.message = message;
        this.fixSuggestions = new ArrayList<>(Arrays.asList(fixSuggestions));
    }

    @Override
    public String getMessage() {
        return message;
    }

    public List<String> getFixSuggestions() {
        return fixSuggestions;
    }
}

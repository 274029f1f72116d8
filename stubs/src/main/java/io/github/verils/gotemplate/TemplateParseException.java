// Stand-in for the Go-template engine's TemplateParseException (io.github.verils:gotemplate4j is not served): only what this program uses.
package io.github.verils.gotemplate;

public class TemplateParseException extends TemplateException {
    public TemplateParseException(String message) {
        super(message);
    }
}

// Stand-in for the Go-template engine's TemplateExecutionException (io.github.verils:gotemplate4j is not served): only what this program uses.
package io.github.verils.gotemplate;

public class TemplateExecutionException extends TemplateException {
    public TemplateExecutionException(String message) {
        super(message);
    }
}

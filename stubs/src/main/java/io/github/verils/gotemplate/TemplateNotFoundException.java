// Stand-in for the Go-template engine's TemplateNotFoundException (io.github.verils:gotemplate4j is not served): only what this program uses.
package io.github.verils.gotemplate;

public class TemplateNotFoundException extends TemplateException {
    public TemplateNotFoundException(String message) {
        super(message);
    }
}

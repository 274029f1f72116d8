// Stand-in for the Go-template engine's TemplateException (io.github.verils:gotemplate4j is not served): the
// common base of its three checked exceptions.
package io.github.verils.gotemplate;

public class TemplateException extends Exception {
    public TemplateException(String message) {
        super(message);
    }
}

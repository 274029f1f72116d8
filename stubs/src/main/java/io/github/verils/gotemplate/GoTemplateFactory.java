// Stand-in for the Go-template engine's GoTemplateFactory (io.github.verils:gotemplate4j is not served): only the
// members this program calls.
package io.github.verils.gotemplate;

import java.util.HashMap;
import java.util.Map;

/** Holds parsed templates by name. */
public class GoTemplateFactory {
    private final Map<String, GoTemplate> templates = new HashMap<>();

    public void parse(String name, String text) throws TemplateParseException {
        templates.put(name, new GoTemplate(name, GoTemplate.parse(text)));
    }

    public GoTemplate getTemplate(String name) throws TemplateNotFoundException {
        GoTemplate template = templates.get(name);
        if (template == null) {
            throw new TemplateNotFoundException("template: no template named \"" + name + "\"");
        }
        return template;
    }
}

// Stand-in for the outside refactoring engine's YamlResourceLoader: reads the recipe declarations
// (documents of type specs.dorlerio.org/v1beta/recipe) from a YAML stream; ${key} placeholders are replaced
// from the given properties.
package org.dorlerio.config;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YamlResourceLoader {
    static final String RECIPE_TYPE = "specs.dorlerio.org/v1beta/recipe";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");

    private final URI source;
    private final List<Map<String, Object>> recipeDocuments = new ArrayList<>();

    public YamlResourceLoader(InputStream yaml, URI source, Properties properties) {
        this.source = source;
        String text;
        try {
            text = new String(yaml.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        text = substitute(text, properties);
        for (Object document : new Yaml(new SafeConstructor(new LoaderOptions())).loadAll(text)) {
            if (document instanceof Map<?, ?> map && RECIPE_TYPE.equals(map.get("type"))) {
                @SuppressWarnings("unchecked") Map<String, Object> recipe = (Map<String, Object>) map;
                recipeDocuments.add(recipe);
            }
        }
    }

    public YamlResourceLoader(InputStream yaml, Path source, Properties properties) {
        this(yaml, source.toUri(), properties);
    }

    private static String substitute(String text, Properties properties) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = properties.getProperty(m.group(1), m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    List<DeclarativeRecipe> listRecipes() {
        List<DeclarativeRecipe> recipes = new ArrayList<>();
        for (Map<String, Object> document : recipeDocuments) {
            recipes.add(DeclarativeRecipe.fromYaml(document, source));
        }
        return recipes;
    }
}

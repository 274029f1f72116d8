/*
 * Plain string setting whose YAML value is returned and written back without conversion.
 */
package io.moderne.cli.config;

import java.util.function.Function;

public class StringProperty extends ObjectProperty<String, String> {
    public StringProperty(String propertyName) {
        super(propertyName, (ignored, value) -> value, Function.identity());
    }
}

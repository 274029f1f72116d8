/*
 * Boolean setting whose YAML value is returned and written back without conversion.
 */
package io.moderne.cli.config;

import java.util.function.Function;

public class BooleanProperty extends ObjectProperty<Boolean, Boolean> {
    public BooleanProperty(String propertyName) {
        super(propertyName, (ignored, value) -> value, Function.identity());
    }
}

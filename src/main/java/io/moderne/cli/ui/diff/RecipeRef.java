package io.moderne.cli.ui.diff;

import lombok.Value;

/**
 * One recipe of a chain of invocations that made a change, by name.
 */
@Value
public class RecipeRef {
    String name;
}

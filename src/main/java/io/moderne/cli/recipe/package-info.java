/**
 * Makes this package's types non-null by default under JSpecify.
 */
@NullMarked
package io.moderne.cli.recipe;

import org.jspecify.annotations.NullMarked;

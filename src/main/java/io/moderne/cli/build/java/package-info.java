@NullMarked
package io.moderne.cli.build.java;

import org.jspecify.annotations.NullMarked;

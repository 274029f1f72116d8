@NullMarked
package io.moderne.cli.commands.config.java;

import org.jspecify.annotations.NullMarked;

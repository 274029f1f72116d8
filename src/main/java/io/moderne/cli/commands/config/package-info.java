@NullMarked
package io.moderne.cli.commands.config;

import org.jspecify.annotations.NullMarked;

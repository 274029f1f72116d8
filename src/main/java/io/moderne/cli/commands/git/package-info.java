@NullMarked
package io.moderne.cli.commands.git;

import org.jspecify.annotations.NullMarked;

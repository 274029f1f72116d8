@NullMarked
package io.moderne.cli.commands.config.dotnet;

import org.jspecify.annotations.NullMarked;

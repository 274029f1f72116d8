/*
 * URI setting stored in YAML as its string form.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.net.URI;

public class UriProperty extends ObjectProperty<String, URI> {
    public UriProperty(String propertyName) {
        // Text that URI.create rejects, such as a lone space, is reported as a CommandException
        // that names the setting.
        super(propertyName, (name, url) -> {
            try {
                return URI.create(url);
            } catch (IllegalArgumentException e) {
                throw new CommandException(name + " is not a valid URI", e);
            }
        }, URI::toString);
    }
}

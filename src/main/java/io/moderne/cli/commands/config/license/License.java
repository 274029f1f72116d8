/*
 * Defines the license command group, which verifies, stores, reports and removes a license key
 * held in config.licenseKey(). Edit checks the key with LicenseVerifier and refuses an invalid key
 * unless the hidden --no-validate flag is set, turning each validation failure into a suggestion
 * on the thrown error. Show takes its result from LicenseValidator rather than from the stored key
 * directly. It prints either a fixed-order JSON document or a formatted summary, and the summary
 * path throws the same style of error when the license is invalid.
 */
package io.moderne.cli.commands.config.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.license.moderne.Moderne;
import io.moderne.cli.config.Versions;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.cli.crypto.license.LicensedCustomer;
import io.moderne.cli.license.LicenseValidator;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Validated;

import picocli.CommandLine;

@CommandLine.Command(name = "license", header = "Configure a license key.",
        description = "A license key allows for running recipes on private repositories without a connection to a " +
                      "Moderne tenant.",
        subcommands = {
                License.Delete.class,
                License.Edit.class,
                License.Show.class,
                Moderne.class
        })
public class License extends StandardCommand {

    @CommandLine.Command(name = "edit", header = "Configure the active user.",
            description = "A license key allows for running recipes on private repositories without a connection to a " +
                          "Moderne tenant.")
    public static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(index = "0", description = "The license key, provided by Moderne support.")
        String license;

        /**
         * With this hidden flag set, an invalid key is saved anyway and nothing is printed about
         * it.
         */
        @CommandLine.Option(names = {"--no-validate"}, defaultValue = "false", hidden = true)
        boolean noValidate;

        @Override
        public void run() {
            printStep("Configuring the license key");

            Validated<LicensedCustomer> validLicense = new LicenseVerifier().verify(license);
            // There are three outcomes. A valid key prints the customer summary and is saved. An
            // invalid key throws unless noValidate is set, and with noValidate it falls through to
            // save silently.
            if (validLicense.isValid()) {
                spec.commandLine().getOut().println(Objects.requireNonNull(validLicense.getValue()).print());
            } else if (!noValidate) {
                CommandException.Builder builder = CommandException.builder("Invalid license key")
                        .showStack(false);

                // Each failure message goes through Jansi's render, which expands any @|style
                // text|@ markup into ANSI escapes, and becomes one suggestion.
                for (Validated.Invalid<LicensedCustomer> f : validLicense.<Validated.Invalid<LicensedCustomer>>failures()) {
                    builder.suggest(Ansi.ansi().render(f.getMessage()));
                }
                throw builder.build();
            }

            save(config.licenseKey(), license);
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays information about the configured license key."
    )
    public static class Show extends GlobalConfigCommand {
        @CommandLine.Option(names = "--json", description = "(INCUBATING) Output license information in JSON. The format of this JSON is unsettled at this point, and the data structure" +
                                                "may change.")
        boolean json;

        @Override
        public final boolean isOutputEnabled() {
            return !json;
        }

        @Override
        public void run() {
            LicenseValidator licenseValidator = new LicenseValidator();
            Validated<LicensedCustomer> validLicense = licenseValidator.getResult();
            if (json) {
                try {
                    // A LinkedHashMap keeps keys in insertion order, so the JSON lists cliVersion,
                    // licensee, expiry and valid in that order. This local shadows the json field
                    // inside the try.
                    LinkedHashMap<String, @Nullable Object> json = new LinkedHashMap<>();
                    json.put("cliVersion", Versions.getCliVersion());
                    json.put("licensee", validLicense.isValid() ? Objects.requireNonNull(validLicense.getValue()).getName() : null);
                    // This is null when the license is invalid or has no expiry. Otherwise it is
                    // formatted in BASIC_ISO_DATE's compact yyyyMMdd form, with no separators.
                    json.put("expiry", validLicense.isValid() ? Objects.requireNonNull(validLicense.getValue()).getExpiry() == null ? null : DateTimeFormatter.BASIC_ISO_DATE.format(validLicense.getValue().getExpiry()) : null);
                    json.put("valid", validLicense.isValid());
                    // Disabling FAIL_ON_EMPTY_BEANS makes Jackson write values with no
                    // serializable properties as empty objects instead of failing.
                    new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).writerWithDefaultPrettyPrinter()
                            .writeValues(spec.commandLine().getOut()).write(json);
                } catch (IOException e) {
                    // Jackson write errors are rethrown as a CommandException that keeps the
                    // IOException as its cause.
                    throw CommandException.builder("Failed to serialize license information to JSON").cause(e).build();
                }
            } else {
                printStep("Retrieving the configured license key");
                show(config.licenseKey(),
                        validLicense.isValid() ? "Licensed to " + Objects.requireNonNull(validLicense.getValue()).getName() : "No license key is configured.",
                        (key) -> {
                            if (!validLicense.isValid()) {
                                CommandException.Builder builder = CommandException.builder("Invalid license key")
                                        .showStack(false);

                                for (Validated.Invalid<LicensedCustomer> f : validLicense.<Validated.Invalid<LicensedCustomer>>failures()) {
                                    builder.suggest(Ansi.ansi().render(f.getMessage()));
                                }
                                throw builder.build();
                            }
                            return Objects.requireNonNull(validLicense.getValue()).print();
                        });
            }
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured license key.")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printStep("Removing the configured license key.");
            // This uses removeConfig, unlike the delete commands for jdk, options and version,
            // which call deleteConfig.
            removeConfig(config.licenseKey());
        }
    }
}

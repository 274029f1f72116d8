package io.moderne.cli;

import io.moderne.cli.crypto.license.LicensedCustomer;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Validated;

/**
 * The licence check as `mod search` calls it: {@link #load()} runs the CLI's licence check,
 * {@link io.moderne.cli.license.LicenseValidator}, and the other members report its result.
 */
public class LicenseValidator {
    private Validated<LicensedCustomer> validation = Validated.invalid("license", null, "The license has not been checked.");

    public void load() {
        validation = new io.moderne.cli.license.LicenseValidator().getResult();
    }

    public boolean isValid() {
        return validation.isValid();
    }

    /**
     * The licence check records failures as messages, never an exception.
     */
    public @Nullable Throwable getCause() {
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Validated<Object> getValidation() {
        return (Validated) validation;
    }

    /**
     * No validation is shared between commands: no failures.
     */
    public static Validated<Object> getSharedValidation() {
        return Validated.valid("license", null);
    }
}

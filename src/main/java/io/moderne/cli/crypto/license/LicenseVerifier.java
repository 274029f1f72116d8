package io.moderne.cli.crypto.license;

import org.dorlerio.Validated;

/**
 * Checks a signed license key against the public key material this CLI holds. This build holds no
 * key material, so no key can be verified: every key is refused.
 */
public class LicenseVerifier {

    public Validated<LicensedCustomer> verify(String licenseKey) {
        return Validated.invalid("license.key", null,
                "The license key could not be verified. Configure a valid license key with @|bold mod config license edit|@.");
    }
}

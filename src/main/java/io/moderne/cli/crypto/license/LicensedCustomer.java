package io.moderne.cli.crypto.license;

import java.time.LocalDate;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * To whom the CLI is licensed: the customer a verified license key names, a tenant that accepts
 * the configured token, or anyone working on open source repositories.
 */
@Value
public class LicensedCustomer {
    public static final LicensedCustomer OSS_CUSTOMER = new LicensedCustomer("Open source", null, null);

    String name;

    /**
     * Null when the license does not expire.
     */
    @Nullable
    LocalDate expiry;

    /**
     * The tenant that granted the license, if it came from one.
     */
    @Nullable
    String url;

    public String print() {
        return "Licensed to " + name +
               (expiry == null ? "" : ", expires " + expiry) +
               (url == null ? "" : " (" + url + ")");
    }
}

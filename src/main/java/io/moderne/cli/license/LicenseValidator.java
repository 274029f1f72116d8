package io.moderne.cli.license;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.config.ConfigLookup;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.cli.crypto.license.LicensedCustomer;
import io.moderne.cli.utils.HttpUtils;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import lombok.Getter;

import org.fusesource.jansi.Ansi;
import org.dorlerio.Validated;
import org.dorlerio.marker.GitProvenance;

/**
 * A class that validates the presence of a license to run the CLI. There are
 * two ways this can be done: (1) a cryptographically signed license key is
 * configured on the local machine, (2) a configured tenant accepts the
 * configured authorization, in which case the installation is allowed to run the CLI.
 * <p>
 * Note that (2) does not work for the public SaaS instance, which only
 * permits running the CLI on open source repositories.
 * <p>
 * This class, however, is generous in the sense that it checks for all types
 * and provides suggestions for configuration.
 */
public final class LicenseValidator {

    /**
     * Contains the license validation result. Note that in the case where the
     * CLI is configured to run against the cloud SaaS endpoint, it _is_ possible
     * to check if the repository being operated on is an open source repository.
     */
    @Getter
    private final Validated<LicensedCustomer> result;

    /**
     * If true, indicates that a repository could not be confirmed as open source,
     * either because it is not public on GitHub or because GitHub could not be reached.
     */
    private boolean ossFailed = false;

    /**
     * Tries the license key first and the tenant only as a fallback. Each later check is joined
     * with `or`, so the result is valid if any source is valid; otherwise every failure message is
     * kept and later shown as a suggestion.
     */
    public LicenseValidator() {
        Validated<LicensedCustomer> result = null;
        String licenseKey = BuildPartitionConfig.getInstance().licenseKey().value();
        if (licenseKey == null) {
            result = Validated.invalid("license.key",
                    null, "No license key found. Configure a license key with @|bold mod config license edit|@.");
        } else {
            result = new LicenseVerifier().verify(licenseKey);
        }

        // A verified license key skips the tenant lookup and its network request entirely.
        if(result.isInvalid()) {
            ConfigLookup tenantLookup = BuildPartitionConfig.getInstance().tenant();
            if(tenantLookup.isConfigured(null)) {
                Tenant tenant = (Tenant) tenantLookup.get(null);
                String url = HttpUtils.urlWithPath(tenant.getApiHost(), "/");

                // Hosts containing this name are rejected without any request, because the public
                // instance grants no license for private code.
                if(url.contains("app.acme.example")) {
                    // The public instance can only be used on open source code.
                    result = result.or(Validated.invalid("tenant.host", null,
                            "The public Acme instance only permits running on open source code. Please contact Acme to gain licensed access on private code."));
                } else {
                    // A HEAD request to the API root with the configured authorization is enough.
                    // Only the status code is inspected, never a body.
                    GetRequest requestFactory = Unirest.head(url).header("Authorization", tenant.getAuthorization());
                    try {
                        HttpResponse<?> response = requestFactory.asEmpty();
                        LicensedCustomer tentativeResult = new LicensedCustomer("Acme SaaS", null, HttpUtils.urlWithPath(tenant.getHost(), "/"));
                        // Any 2xx status counts as licensed. A 401 gets a token-specific hint, and
                        // any other status is reported with its code.
                        if(response.isSuccess()) {
                            result = result.or(Validated.valid("mod config moderne", tentativeResult));
                        } else if(response.getStatus() == 401) {
                            result = result.or(Validated.invalid("tenant.host", null, "Invalid API token. Update your access token with @|bold mod config moderne edit|@."));
                        } else {
                            result = result.or(Validated.invalid("tenant.host", null,
                                    String.format("Request to %s returned status code %d. Use @|bold mod config moderne edit|@ to update configuration.",
                                            tenant.getApiHost(), response.getStatus())));
                        }
                    } catch (Throwable e) {
                        // Any throwable, including DNS and TLS failures, becomes a validation
                        // failure instead of propagating out of the constructor.
                        result = result.or(Validated.invalid("tenant.host", null,
                                String.format("Unable to reach %s. Use @|bold mod config moderne edit|@ to update configuration.", tenant.getApiHost())));
                    }
                }
            } else {
                result = result.or(Validated.invalid("tenant.host", null,
                        "No Acme tenant configured. Use @|bold mod config moderne edit|@ to configure."));
            }
        }
        this.result = result;
    }

    /**
     * Throws only when no license source succeeded and a previous checkRepository call flagged a
     * repository. Before any repository is checked, ossFailed is false, so this never throws.
     */
    public final void throwIfInvalid() {
        if(result.isInvalid() && ossFailed) {
            CommandException.Builder builder = CommandException.builder(Icons.WARNING + " To run on private source code repositories, a license is required. A license is granted either by a connection to a Acme DX or SaaS API endpoint or by configuring a license key file.").showStack(false);
            for(Validated.Invalid invalid : result.failures()) {
                builder.suggest(Ansi.ansi().render(invalid.getMessage()));
            }
            throw builder.build();
        }
    }

    /**
     * A valid license is returned unchanged for every repository. Otherwise the repository passes
     * only if a HEAD to github.com/<organization>/<repository> succeeds. As a side effect this
     * sets ossFailed, which throwIfInvalid reads.
     */
    public final Validated<LicensedCustomer> checkRepository(Repository repository) {
        if(result.isValid()) {
            return result;
        }
        // This is a holder because the lambda passed to Validated.test needs an effectively final
        // reference.
        AtomicBoolean checkOss = new AtomicBoolean(false);
        try {
            GitProvenance gitProvenance = repository.getGitProvenance();
            checkOss.set(Unirest
                    .head("https://github.com/" + repository.getOrganizationName() + "/" + gitProvenance.getRepositoryName())
                    .asEmpty()
                    .isSuccess());
        } catch (Throwable t) {
            // Only DNS and TLS failures, found as the cause of the thrown exception, are reported
            // as a connectivity problem. Any other exception counts as not open source.
            if(t.getCause() instanceof UnknownHostException || t.getCause() instanceof SSLException) {
                ossFailed = true;
                return Validated.invalid("oss", null, "Unable to connect to GitHub to check open source status.");
            }
            checkOss.set(false);
        }
        if(!checkOss.get()) {
            // The flag is never reset, so one failing repository makes throwIfInvalid throw even
            // if later repositories pass.
            ossFailed = true;
        }
        return Validated.test("oss", "Is not an open source repository", LicensedCustomer.OSS_CUSTOMER, customer -> checkOss.get());
    }

    public static boolean isGithubReachable() {
        try {

            // Any exception, and any non-2xx status, counts as unreachable.
            return Unirest.head("https://github.com")
                    .asEmpty()
                    .isSuccess();
        } catch (Throwable t) {
            return false;
        }
    }
}

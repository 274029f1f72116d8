// Stand-in for the outside organizations library's Publication: only the members this program calls.
package io.moderne.organizations;

import lombok.Value;
import org.jspecify.annotations.Nullable;

import java.net.URI;

/** Where a repository's LST was published; no remote URI means there is nothing to download. */
@Value
public class Publication {
    @Nullable URI remoteUri;
}

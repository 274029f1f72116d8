// Stand-in for the outside refactoring engine's Markup markers: only the members this program calls.
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.internal.lang.Nullable;

import java.util.UUID;

public interface Markup extends Marker {
    String getMessage();

    @Nullable
    String getDetail();

    @Value
    class Error implements Markup {
        UUID id;
        String message;
        @Nullable
        String detail;
    }

    @Value
    class Warn implements Markup {
        UUID id;
        String message;
        @Nullable
        String detail;
    }

    @Value
    class Info implements Markup {
        UUID id;
        String message;
        @Nullable
        String detail;
    }

    @Value
    class Debug implements Markup {
        UUID id;
        String message;
        @Nullable
        String detail;
    }
}

package io.moderne.serialization;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Points to an edit by the index of its page and its index within that page.
 */
@AllArgsConstructor
@Data
final class EditPointer {
    private final int pageIndex;
    private final int editIndex;

    @Override
    public final String toString() {
        // Prints the name ModerneLargeSourceSet.EditPointer, not EditPointer, so logs and messages
        // show that form.
        return "ModerneLargeSourceSet.EditPointer(pageIndex=" + pageIndex + ", editIndex=" + editIndex + ")";
    }
}

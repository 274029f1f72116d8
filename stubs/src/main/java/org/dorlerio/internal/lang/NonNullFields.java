// Stand-in for the outside refactoring engine's NonNullFields annotation: only what this program uses.
package org.dorlerio.internal.lang;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.PACKAGE, ElementType.TYPE})
public @interface NonNullFields {
}

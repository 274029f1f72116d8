// Stand-in for the outside refactoring engine's Column annotation on data table row fields.
package org.dorlerio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String displayName();

    String description();
}

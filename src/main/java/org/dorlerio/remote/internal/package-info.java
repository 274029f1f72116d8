/**
 * Types and fields here are non-null unless annotated nullable.
 */
@NullMarked
@NonNullFields
package org.dorlerio.remote.internal;

import org.jspecify.annotations.NullMarked;
import org.dorlerio.internal.lang.NonNullFields;

package io.moderne.serialization;

import lombok.Value;

/**
 * What is known about a set of stored LSTs before they are read: the format they were written in
 * (the lstFormatVersion of scm.properties).
 */
@Value
public class LstMetadata {
    LstFormatVersion lstFormatVersion;
}

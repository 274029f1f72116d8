// Stand-in for the outside DevCenter library's DevCenterMeasure: only the members this program calls.
package io.moderne.devcenter;

import lombok.Value;

@Value
public class DevCenterMeasure {
    String name;
}

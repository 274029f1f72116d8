// Stand-in for the outside DevCenter library's DevCenterValidationException: only the members this program calls.
package io.moderne.devcenter;

public class DevCenterValidationException extends Exception {
    public DevCenterValidationException(String message) {
        super(message);
    }
}

package io.moderne.serialization;

/**
 * The format an LST was written in. It is stored as its number (the lstFormatVersion key of
 * scm.properties and of the BuildMetadata marker), so {@link #toString()} and
 * {@link #fromString(String)} use the number.
 */
public enum LstFormatVersion {
    V1(1),
    V2(2);

    private final int number;

    LstFormatVersion(int number) {
        this.number = number;
    }

    /**
     * A value that is not a number throws NumberFormatException; an unknown number throws
     * IllegalArgumentException.
     */
    public static LstFormatVersion fromString(String version) {
        int number = Integer.parseInt(version);
        for (LstFormatVersion v : values()) {
            if (v.number == number) {
                return v;
            }
        }
        throw new IllegalArgumentException("Unknown LST format version " + version);
    }

    /**
     * V2 is written through {@link io.moderne.serialization.processing.LstPreparer}, which may
     * share one type instance between files; on reading, those references are substituted back.
     */
    public boolean requiresBackReferenceSubstitution() {
        return this != V1;
    }

    @Override
    public String toString() {
        return Integer.toString(number);
    }
}

package io.moderne.serialization.bloom;

/**
 * A Bloom filter of int keys: {@link #mayContain(int)} is never false for a key that was added,
 * and may be true for one that was not.
 */
public final class Bloom {
    private static final int HASHES = 3;
    private static final int MIN_BITS = 1 << 16;

    private final long[] bits;

    private Bloom(int bitCount) {
        this.bits = new long[(bitCount + 63) / 64];
    }

    /**
     * A filter holding the given keys, sized at bitsPerKey bits for each of them, and never
     * smaller than 65536 bits so that keys can be added afterwards.
     */
    public static Bloom construct(long[] keys, double bitsPerKey) {
        Bloom bloom = new Bloom((int) Math.max(MIN_BITS, Math.ceil(keys.length * bitsPerKey)));
        for (long key : keys) {
            bloom.add(Long.hashCode(key));
        }
        return bloom;
    }

    public void add(int key) {
        long h = mix(key);
        for (int i = 0; i < HASHES; i++) {
            int bit = index(h, i);
            bits[bit >>> 6] |= 1L << (bit & 63);
        }
    }

    public boolean mayContain(int key) {
        long h = mix(key);
        for (int i = 0; i < HASHES; i++) {
            int bit = index(h, i);
            if ((bits[bit >>> 6] & (1L << (bit & 63))) == 0) {
                return false;
            }
        }
        return true;
    }

    private int index(long h, int i) {
        int combined = (int) h + i * (int) (h >>> 32);
        return Math.floorMod(combined, bits.length * 64);
    }

    private static long mix(int key) {
        long z = key * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}

package io.moderne.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;

/**
 * An advisory lock on a single lock <em>file</em>. Locks are identified by the lockfile's canonical path.
 *
 * <p>Java file locks ({@link java.nio.channels.FileLock}) are advisory <em>and process-wide</em>,
 * not thread-wide, and they are not <em>reference counted</em>: two overlapping locks on the same file
 * from the same JVM are not allowed (a second lock attempt throws {@link OverlappingFileLockException}
 * instead of serializing). Two properties of that mechanism force this class to do its own bookkeeping:
 * <ul>
 *   <li><b>Shared locks over one file are multiplexed.</b> The first acquirer opens one channel and one
 *       shared lock, and later acquirers in the same JVM just bump a reference count — a second shared
 *       lock on the same file would throw {@code OverlappingFileLockException} instead of
 *       proceeding.</li>
 *   <li><b>Non-blocking exclusive locks never overlap shared locks in the same JVM.</b>
 *       {@link #tryAcquireExclusive(Path)} only {@code tryLock}s, and returns {@code null} if any shared
 *       lock on the file is held here.</li>
 * </ul>
 */
public final class FileLockHandle implements AutoCloseable {

    /** Serializes structural access to each lock file per key, so the check-then-open-then-lock sequence doesn't tear. */
    private static final ConcurrentMap<Path, Object> KEY_MONITORS = new ConcurrentHashMap<>();

    /**
     * Plain HashMap, so every read and write must hold the SHARED monitor. An entry exists exactly
     * while at least one shared handle for that key is open.
     */
    private static final Map<Path, Shared> SHARED = new HashMap<>();

    /**
     * The lock file's canonical path — the identity all shared locks on the same file are keyed by.
     * {@code null} for an exclusive handle.
     */
    private final @Nullable Path sharedKey;

    /** Channel + lock owned by an <em>exclusive</em> handle. {@code null} for shared handles. */
    private final @Nullable FileChannel exChannel;
    private final @Nullable FileLock exLock;
    private boolean closed;

    /**
     * A shared lock's process-wide state for one file: the channel and shared lock opened by the first
     * acquirer, plus a reference count of the handles in this JVM not yet closed. The count exists
     * because the underlying {@link FileLock} is not reference counted.
     */
    private static final class Shared {
        final FileChannel channel;
        final FileLock lock;
        int count;

        Shared(FileChannel channel, FileLock lock) {
            this.channel = channel;
            this.lock = lock;
            this.count = 1;
        }
    }

    private FileLockHandle(Path sharedKey) {
        this.sharedKey = sharedKey;
        this.exChannel = null;
        this.exLock = null;
    }

    private FileLockHandle(FileChannel channel, FileLock lock) {
        this.sharedKey = null;
        this.exChannel = channel;
        this.exLock = lock;
    }

    /**
     * Acquires an advisory <em>shared</em> lock on {@code lockFile}, blocking until every exclusive
     * holder in other processes is done.
     *
     * <p>Shared locks over the same file are multiplexed — see the class comment. If this JVM already
     * holds a shared lock on the file, the new handle reuses it instead of taking a new one. Release it
     * with {@link #close()}.
     *
     * @throws UncheckedIOException if the file cannot be opened or the lock cannot be taken
     */
    public static FileLockHandle acquireShared(Path lockFile) {
        Path lockKey = key(lockFile);
        // The per-key monitor is held across open and blocking lock. This keeps a second thread
        // from opening its own channel for the same file, which would throw
        // OverlappingFileLockException. Lock order is always key monitor, then SHARED; close()
        // uses the same order.
        synchronized (KEY_MONITORS.computeIfAbsent(lockKey, x -> new Object())) {
            synchronized (SHARED) {
                Shared shared = SHARED.get(lockKey);
                if (shared != null) {
                    shared.count++;
                    return new FileLockHandle(lockKey);
                }
            }
            // The blocking lock runs outside the SHARED monitor, so a wait on another process
            // stalls only this key.
            try {
                FileChannel ch = open(lockFile);
                try {
                    // Retries because an exclusive lock from tryAcquireExclusive in this JVM makes
                    // lock() throw rather than wait.
                    FileLock lock = lockSharedRetryingRace(ch, lockFile);
                    synchronized (SHARED) {
                        SHARED.put(lockKey, new Shared(ch, lock));
                    }
                    return new FileLockHandle(lockKey);
                } catch (IOException e) {
                    // Without this, a failed lock would leak the open channel.
                    ch.close();
                    throw e;
                }
            } catch (IOException e) {
                throw new UncheckedIOException("shared lock " + lockFile, e);
            }
        }
    }

    /**
     * Non-blocking exclusive lock for writing lock-controlled state. Returns {@code null} immediately if
     * <em>any</em> shared lock on the file is held in this JVM — re-acquiring which would throw
     * {@link OverlappingFileLockException} — or if another process currently holds a lock on the file:
     * the caller must skip the write for now rather than block.
     *
     * @throws UncheckedIOException on I/O errors while opening or locking the lock file
     */
    public static @Nullable FileLockHandle tryAcquireExclusive(Path lockFile) {
        Path lockKey = key(lockFile);
        synchronized (SHARED) {
            // Any shared entry means overlap in this JVM, so give up at once instead of letting
            // tryLock throw.
            if (SHARED.containsKey(lockKey)) {
                return null;
            }
        }
        try {
            FileChannel ch = open(lockFile);
            try {
                // Covers the whole file, and shared is false. It returns null when another process
                // holds an overlapping lock.
                FileLock lock = ch.tryLock(0, Long.MAX_VALUE, false);
                if (lock == null) {
                    ch.close();
                    return null;
                }
                return new FileLockHandle(ch, lock);
            } catch (OverlappingFileLockException e) {
                // A lock on this file was taken in this JVM between the SHARED check and the tryLock.
                try {
                    ch.close();
                } catch (IOException ignored) {
                }
                return null;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("exclusive lock " + lockFile, e);
        }
    }

    /**
     * Blocking exclusive lock. Unlike {@link #acquireShared(Path)} it never multiplexes with this JVM's
     * shared locks, and unlike {@link #tryAcquireExclusive(Path)} it waits for the lock instead of
     * returning {@code null}.
     *
     * @throws UncheckedIOException on I/O errors while opening or locking the lock file
     */
    public static FileLockHandle acquireExclusive(Path lockFile) {
        try {
            FileChannel ch = open(lockFile);
            try {
                return new FileLockHandle(ch, lockExclusiveRetryingRace(ch, lockFile));
            } catch (IOException e) {
                ch.close();
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("exclusive lock " + lockFile, e);
        }
    }

    @Override
    public void close() {
        // Repeated close() calls are no-ops, so a shared count is decremented at most once per
        // handle.
        if (closed) {
            return;
        }
        closed = true;
        if (sharedKey != null) {
            // Same monitor order as acquireShared, so close cannot deadlock against a concurrent
            // acquire of this key.
            synchronized (KEY_MONITORS.computeIfAbsent(sharedKey, x -> new Object())) {
                synchronized (SHARED) {
                    Shared shared = SHARED.get(sharedKey);
                    // Only the last open handle releases the lock and closes the channel; earlier
                    // closes just decrement.
                    if (shared != null && --shared.count == 0) {
                        SHARED.remove(sharedKey);
                        try {
                            // Failures are swallowed so close() never throws; the channel is still
                            // closed after a failed release.
                            shared.lock.release();
                        } catch (IOException ignored) {
                        }
                        try {
                            shared.channel.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } else if (exLock != null) {
            try {
                exLock.release();
            } catch (IOException ignored) {
            }
            try {
                if (exChannel != null) {
                    exChannel.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Canonical path of the lock file, keying the per-JVM lock bookkeeping. Same file → same key even via
     * different but equivalent {@link Path}s in the same JVM.
     */
    private static Path key(Path lockFile) {
        // For example, /tmp/a/../x.lock keys as the real path of /tmp plus x.lock. The file name
        // is not resolved because the file may not exist yet.
        Path abs = lockFile.toAbsolutePath();
        Path parent = abs.getParent();
        try {
            if (parent != null) {
                // toRealPath may fail if the dir doesn't exist yet; fall back to normalized absolute.
                return parent.toRealPath().resolve(abs.getFileName());
            }
        } catch (IOException ignored) {
        }
        // Without a resolvable parent, /tmp/a/../x.lock becomes /tmp/x.lock, with symlinks left
        // unresolved.
        return abs.normalize();
    }

    private static FileChannel open(Path f) throws IOException {
        // CREATE makes the lock file on first use. READ is required for shared locks and WRITE for
        // exclusive ones, otherwise FileChannel throws NonReadable/NonWritableChannelException.
        return FileChannel.open(f,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE);
    }

    /**
     * 2000 retries at 5 ms each is about 10 seconds of sleeping before giving up.
     */
    private static final int SHARED_LOCK_RACE_RETRIES = 2_000;
    private static final long SHARED_LOCK_RACE_SLEEP_MS = 5;

    /**
     * Acquires a shared lock on the whole file, retrying while an overlapping lock held in this JVM
     * makes the attempt throw {@link OverlappingFileLockException}. Gives up with an
     * {@link IOException} after {@code SHARED_LOCK_RACE_RETRIES} retries, sleeping
     * {@code SHARED_LOCK_RACE_SLEEP_MS} between them. Locks held by other processes are waited for by
     * {@code lock()} itself.
     */
    private static FileLock lockSharedRetryingRace(FileChannel ch, Path lockFile) throws IOException {
        int attempt = 0;
        while (true) {
            try {
                return ch.lock(0, Long.MAX_VALUE, true);
            } catch (OverlappingFileLockException e) {
                if (attempt >= SHARED_LOCK_RACE_RETRIES) {
                    throw new IOException("shared lock " + lockFile
                            + " kept losing a same-JVM race for an overlapping exclusive lock", e);
                }
                try {
                    Thread.sleep(SHARED_LOCK_RACE_SLEEP_MS);
                    // A retry is counted only after a completed sleep.
                    attempt++;
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so callers still see the interruption after the
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted acquiring shared lock " + lockFile, ie);
                }
            }
        }
    }

    /**
     * Acquires an exclusive lock on the whole file, retrying while a lock held in this JVM makes the
     * attempt throw {@link OverlappingFileLockException}, with the same limits as the shared variant.
     */
    private static FileLock lockExclusiveRetryingRace(FileChannel ch, Path lockFile) throws IOException {
        int attempt = 0;
        while (true) {
            try {
                return ch.lock();
            } catch (OverlappingFileLockException e) {
                if (attempt >= SHARED_LOCK_RACE_RETRIES) {
                    throw new IOException("exclusive lock " + lockFile
                            + " kept overlapping a lock held in this JVM", e);
                }
                try {
                    Thread.sleep(SHARED_LOCK_RACE_SLEEP_MS);
                    attempt++;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted acquiring exclusive lock " + lockFile, ie);
                }
            }
        }
    }
}

package app.net.conn;

import g2.e0_2;
import g2.h0_2;
import g2.j0_2;
import g2.s_2;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.Reference;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/** This class coordinates the relationship between connections, calls and streams. */
public final class ConnectionAllocator {

    public final e0_2 client;
    public final g_2 connectionPool;
    public final s_2 eventListener;

    // State guarded by connectionPool.
    public final h0_2 request;
    public Object callReference;
    public boolean timeoutDisabled;
    public g2.d_2 codec;
    public e_2 connection;
    public boolean noNewStreams;
    public boolean canceled;
    public j0_2 pool;
    public boolean requestDone;
    public boolean responseDone;
    public final j_2 timeout = new j_2(0, this);
    public f allocation;

    public ConnectionAllocator(e0_2 client, h0_2 request) {
        this.client = client;
        this.connectionPool = (g_2) client.q.b;
        this.request = request;
        this.eventListener = s_2.b;
        this.timeout.g(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the codec and allocation are read under the pool lock. Cancelling or closing happens
     * after the lock is released.
     */
    public final void cancel() {
        g2.d_2 codecToCancel;
        f allocationToRelease;
        synchronized (connectionPool) {
            canceled = true;
            codecToCancel = codec;
            e_2 synchronizedConnection = connection;
            // Prefers the allocation recorded on the connection (g). Falls back to this
            // allocator's own allocation when there is no connection or g is null.
            if (synchronizedConnection == null || (allocationToRelease = synchronizedConnection.g) == null) {
                allocationToRelease = allocation;
            }
        }
        // A live codec is cancelled instead of closing the allocation. The allocation is closed
        // only when no exchange is in progress.
        if (codecToCancel != null) {
            ((k2.a_2) codecToCancel.e).cancel();
        } else if (allocationToRelease != null) {
            h2.d_2.e(allocationToRelease.d);
        }
    }

    /** Clears the current codec; fails once no more exchanges are allowed. */
    public final void clearCodec() {
        synchronized (connectionPool) {
            if (noNewStreams) throw new IllegalStateException();
            this.codec = null;
        }
    }

    /**
     * Returns timeoutException unchanged when expectedCodec is no longer current, so a stale
     * exchange cannot release anything. The codec is released only when both halves are done and
     * this call completed one of them, so repeated calls never count twice.
     */
    public final IOException streamFinished(
            g2.d_2 expectedCodec,
            boolean delegateToCall,
            boolean fromResponse,
            IOException timeoutException) {
        boolean released;
        synchronized (this.connectionPool) {
            g2.d_2 currentCodec = this.codec;
            if (expectedCodec != currentCodec) {
                return timeoutException;
            }
            boolean changed;
            if (delegateToCall) {
                changed = !this.requestDone;
                this.requestDone = true;
            } else {
                changed = false;
            }
            if (fromResponse) {
                if (!this.responseDone) {
                    changed = true;
                }
                this.responseDone = true;
            }
            if (this.requestDone && this.responseDone && changed) {
                ((k2.a_2) currentCodec.e).g().m++;
                this.codec = null;
                released = true;
            } else {
                released = false;
            }
        }
        // maybeReleaseConnection takes the pool lock itself, so it runs after this block exits.
        return released ? maybeReleaseConnection(timeoutException, false) : timeoutException;
    }

    public final boolean isCanceled() {
        synchronized (connectionPool) {
            return canceled;
        }
    }

    /**
     * Releases the connection held by this allocator if it is no longer needed and returns the
     * exception to report, replaced by a timeout exception if the call timed out.
     *
     * @param e the I/O error that made the call fail. May be null for allocator releases that don't
     *     correspond to any exception.
     * @param force true to release the connection even though new exchanges are still allowed.
     */
    public final IOException maybeReleaseConnection(IOException e, boolean force) {
        Socket socket;
        f releasedAllocation;
        int allocationLimit;
        synchronized (connectionPool) {
            // Forced release is rejected while an exchange still owns the codec.
            if (force && codec != null) {
                throw new IllegalStateException("cannot release connection while it is in use");
            }
            releasedAllocation = allocation;
            // Detach only when nothing is streaming and either the caller forces it or no new
            // exchanges may start.
            socket = releasedAllocation != null && codec == null && (force || noNewStreams)
                    ? detachConnection() : null;
            // A non-null releasedAllocation below means this call actually detached it.
            if (allocation != null) releasedAllocation = null;
            // 1 means the call is over: no further exchanges and no active codec. Only then is the
            // timeout checked and the end event sent.
            allocationLimit = this.noNewStreams && codec == null ? 1 : 0;
        }
        // Closing runs outside the lock. socket is null when nothing was detached or the
        // connection stayed pooled.
        h2.d_2.e(socket);

        if (releasedAllocation != null) {
            eventListener.getClass();
        }
        if (allocationLimit != 0) {
            boolean callFailed = e != null;
            // 如果超时的话 则返回异常InterruptedIOException
            if (!timeoutDisabled && timeout.k()) {
                IOException interruptedIOException = new InterruptedIOException("timeout");
                if (e != null) {
                    interruptedIOException.initCause(e);
                }
                e = interruptedIOException;
            }

            if (callFailed) {
                eventListener.getClass();
            } else {
                eventListener.getClass();
            }
        }
        return e;
    }

    /** Forbids further exchanges on this allocator and releases its connection if possible. */
    public final IOException noMoreExchanges(IOException e) {
        synchronized (connectionPool) {
            noNewStreams = true;
        }
        return maybeReleaseConnection(e, false);
    }

    /**
     * Detaches this allocator from its connection. Returns the connection's socket when the
     * connection became idle and was evicted from the pool, so that the caller can close it.
     */
    public final Socket detachConnection() {
        f released;

        // Precondition: allocation is non-null and its list p holds a reference to this allocator.
        // Otherwise IllegalStateException is thrown.
        int index = -1;
        for (int i = 0, size = allocation.p.size(); i < size; i++) {
            Reference reference = (Reference) allocation.p.get(i);
            if (reference.get() == this) {
                index = i;
                break;
            }
        }
        if (index == -1) throw new IllegalStateException();

        released = allocation;
        released.p.remove(index);
        allocation = null;
        // When the last user leaves, the idle start time is stamped in nanoseconds. notifyAll
        // below requires the caller to hold the connectionPool monitor.
        if (released.p.isEmpty()) {
            released.q_3 = System.nanoTime();
            g_2 pool = connectionPool;
            // Evict when the connection is flagged k or the pool's a is zero. The returned e is
            // then closed by the caller.
            boolean shouldEvict =
                    released.k
                            || pool.a == 0;
            if (shouldEvict) {
                pool.d.remove(released);
                return released.e;
            } else {
                // The connection stays pooled. Threads waiting on the pool are woken.
                pool.notifyAll();
            }
        }

        return null;
    }
}

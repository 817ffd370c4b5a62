package com.garletia.common.remoting;

/**
 * Per-thread context of a remote call to a Mule server's agent: which server the
 * next call goes to (its registry id) and how long to wait for its answer.
 * Set by callers before invoking an agent service; read by the URL builder and the
 * HTTP invoker request executor.
 */
public final class RemoteContext
{
    /**
     * Per thread, so concurrent requests can each target a different server. Values remain until
     * overwritten or cleared.
     */
    private static final ThreadLocal<String> SERVER_ID = new ThreadLocal<String>();
    private static final ThreadLocal<Integer> SO_TIMEOUT = new ThreadLocal<Integer>();

    private RemoteContext()
    {
    }

    public static void setServerId(String serverId)
    {
        SERVER_ID.set(serverId);
    }

    public static String getServerId()
    {
        return SERVER_ID.get();
    }

    /**
     * Socket read timeout, in milliseconds, for calls made by this thread; 0 or less
     * means the executor's default.
     */
    public static void setSoTimeout(int soTimeout)
    {
        SO_TIMEOUT.set(soTimeout);
    }

    /**
     * @return the timeout set by {@link #setSoTimeout(int)}, or <code>null</code> if none is set
     */
    public static Integer getSoTimeout()
    {
        return SO_TIMEOUT.get();
    }

    /**
     * Removes both values for this thread, so a later call on a pooled thread does not inherit a
     * previous server or timeout.
     */
    public static void clear()
    {
        SERVER_ID.remove();
        SO_TIMEOUT.remove();
    }
}

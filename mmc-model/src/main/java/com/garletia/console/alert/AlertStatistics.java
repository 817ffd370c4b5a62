package com.garletia.console.alert;

import java.io.Serializable;

/**
 * Counts of the raised alerts of some server groups: all of them, the critical, the fatal and the unread ones.
 */
public class AlertStatistics implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Each count is its own field and starts at 0. Nothing links them, so setting total leaves
     * critical, fatal and unread unchanged.
     */
    private long total;
    private long critical;
    private long fatal;
    private long unread;

    public AlertStatistics()
    {
    }

    public long getTotal()
    {
        return total;
    }

    public void setTotal(long total)
    {
        this.total = total;
    }

    public long getCritical()
    {
        return critical;
    }

    public void setCritical(long critical)
    {
        this.critical = critical;
    }

    public long getFatal()
    {
        return fatal;
    }

    public void setFatal(long fatal)
    {
        this.fatal = fatal;
    }

    public long getUnread()
    {
        return unread;
    }

    public void setUnread(long unread)
    {
        this.unread = unread;
    }
}

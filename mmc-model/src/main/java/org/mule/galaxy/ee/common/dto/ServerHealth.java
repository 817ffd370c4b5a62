/*
 * Records a server's heartbeat state as a plain serializable holder: the last status, plus each of
 * its two times both as a Date and as a display string. The string forms are set separately from
 * the dates and not derived from them, so whoever fills the object keeps each pair in step.
 */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * The heartbeat state of a server: the last status ("ok", "fail", ...), when it was last seen up
 * and when it was last checked.
 */
public class ServerHealth implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String lastStatus;
    private Date lastSeen;
    /**
     * Not computed from lastSeen; it stays null unless set, even when lastSeen is present.
     */
    private String lastSeenPrettyString;
    private Date lastChecked;
    /**
     * Not computed from lastChecked either; both halves of each pair must be set together to stay
     * consistent.
     */
    private String lastCheckedPrettyString;

    public String getLastStatus()
    {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus)
    {
        this.lastStatus = lastStatus;
    }

    public Date getLastSeen()
    {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen)
    {
        this.lastSeen = lastSeen;
    }

    public String getLastSeenPrettyString()
    {
        return lastSeenPrettyString;
    }

    public void setLastSeenPrettyString(String lastSeenPrettyString)
    {
        this.lastSeenPrettyString = lastSeenPrettyString;
    }

    public Date getLastChecked()
    {
        return lastChecked;
    }

    public void setLastChecked(Date lastChecked)
    {
        this.lastChecked = lastChecked;
    }

    public String getLastCheckedPrettyString()
    {
        return lastCheckedPrettyString;
    }

    public void setLastCheckedPrettyString(String lastCheckedPrettyString)
    {
        this.lastCheckedPrettyString = lastCheckedPrettyString;
    }
}

/*
 * Holds one before/after pair of audit messages, at least one of them non-null, and derives
 * display values from it. The name and the internal flag come from the before message when it is
 * present, otherwise from the after message. Processing time is shown only when both sides exist.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

public class AuditMessagePair implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    /**
     * These fields are public and final, so a pair cannot change after it is built.
     */
    public final AuditMessage before;
    public final AuditMessage after;

    public AuditMessagePair(AuditMessage before, AuditMessage after)
    {
        if (before == null && after == null)
        {
            // Because of this check, getName, isInternal and AuditMessageHolder's timestamp lookup
            // can read one side without a null check.
            throw new IllegalArgumentException("Both before and after cannot be null simultaneously");
        }
        this.before = before;
        this.after = after;
    }

    public final String getName()
    {
        if (this.before != null)
        {
            return this.before.getType().getName();
        }
        else
        {
            return this.after.getType().getName();
        }
    }

    public final boolean isInternal()
    {
        if (this.before != null)
        {
            return this.isInternal(this.before.getType());
        }
        else
        {
            return this.isInternal(this.after.getType());
        }
    }

    protected final boolean isInternal(AuditMessage.Type type)
    {
        // Only MessageProcessorType carries an internal flag; endpoint types and any other types
        // count as not internal.
        if (!(type instanceof AuditMessage.MessageProcessorType)) return false;
        final AuditMessage.MessageProcessorType messageProcessorType = (AuditMessage.MessageProcessorType) type;
        return messageProcessorType.isInternal();
    }

    public final String getProcessingTime()
    {
        // For example, nano timestamps of 1,000,000 and 3,500,000 pass 2,500,000 ns to
        // CommonUIUtil.processingTimeToString; a one-sided pair gets an empty string instead.
        if (this.before != null && this.after != null)
        {
            return CommonUIUtil.processingTimeToString(this.after.getNanoTimestamp() - this.before.getNanoTimestamp());
        }
        return "";
    }

    public final AuditMessage getBefore()
    {
        return this.before;
    }

    public final AuditMessage getAfter()
    {
        return this.after;
    }
}

/*
 * Names the target a flow runs on as a pair of id and kind, stand-alone server or cluster, usually
 * built through the two factory methods. Equality and hashing use both parts, so a server and a
 * cluster sharing an id are different targets and can sit side by side as map keys.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Identifies what a flow runs on: a stand-alone server or a cluster, by id.
 */
public class MuleTargetId implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    public static enum TargetType implements Serializable, IsSerializable {STANDALONE, CLUSTER}

    private String id;
    private TargetType targetType;

    public MuleTargetId()
    {
    }

    public MuleTargetId(String id, TargetType targetType)
    {
        this.id = id;
        this.targetType = targetType;
    }

    public static MuleTargetId standAloneInstance(String serverId)
    {
        return new MuleTargetId(serverId, TargetType.STANDALONE);
    }

    public static MuleTargetId clusterInstance(String clusterId)
    {
        return new MuleTargetId(clusterId, TargetType.CLUSTER);
    }

    public String getId()
    {
        return id;
    }

    public TargetType getTargetType()
    {
        return targetType;
    }

    @Override
    public int hashCode()
    {
        // Adds the two hashes; equal objects give equal sums, as equals requires, and a null part
        // counts as 0.
        return (id != null ? id.hashCode() : 0) + (targetType != null ? targetType.hashCode() : 0);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof MuleTargetId))
        {
            return false;
        }
        MuleTargetId other = (MuleTargetId) object;
        return (id == null ? other.id == null : id.equals(other.id)) && targetType == other.targetType;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "CLUSTER:c1"; a null type or id prints as "null".
        return targetType + ":" + id;
    }
}

/*
 * Names a target by id as a server, a server group or a cluster, in a serializable bean that GXT
 * can wrap. The type defaults to server, and isGroup and isCluster read it. Equality and hashing
 * use the id only, so the type and name play no part in identity.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Where something is aimed: a server, a server group or a cluster, by id.
 */
public class ServerTypeDestination implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    /**
     * Also marked IsSerializable so GWT RPC can carry the enum between browser and server.
     */
    public static enum DestinationType implements Serializable, IsSerializable {SERVER, GROUP, CLUSTER}

    private String id;
    private String name;
    private String version;
    /**
     * Starts as SERVER, so every constructor that does not set the type yields a server
     * destination.
     */
    private DestinationType destinationType = DestinationType.SERVER;

    public ServerTypeDestination()
    {
    }

    public ServerTypeDestination(String id)
    {
        this.id = id;
    }

    public ServerTypeDestination(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * The name stays null here; the boolean can choose only GROUP or SERVER.
     */
    public ServerTypeDestination(String id, boolean group)
    {
        this(id, null, group);
    }

    public ServerTypeDestination(String id, String name, boolean group)
    {
        this.id = id;
        this.name = name;
        // true gives GROUP and false gives SERVER; no boolean value leads to CLUSTER, which needs
        // the DestinationType constructor.
        this.destinationType = group ? DestinationType.GROUP : DestinationType.SERVER;
    }

    public ServerTypeDestination(String id, DestinationType destinationType)
    {
        this.id = id;
        // Takes the type as given, null included; with null, both isGroup and isCluster return
        // false.
        this.destinationType = destinationType;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public DestinationType getDestinationType()
    {
        return destinationType;
    }

    public void setDestinationType(DestinationType destinationType)
    {
        this.destinationType = destinationType;
    }

    public boolean isGroup()
    {
        // Compares with the constant on the left, so a null type gives false instead of an
        // exception.
        return DestinationType.GROUP == destinationType;
    }

    public boolean isCluster()
    {
        return DestinationType.CLUSTER == destinationType;
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof ServerTypeDestination))
        {
            return false;
        }
        String otherId = ((ServerTypeDestination) object).id;
        // Only the id counts: a server "x" and a group "x" are equal, and a set holding both keeps
        // just one.
        return id == null ? otherId == null : id.equals(otherId);
    }
}

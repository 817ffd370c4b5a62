package com.garletia.mmc.agent.v3.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable snapshot of one router's counters and endpoints. It computes nothing and checks
 * nothing, so the counters agree with each other only if whoever fills them makes them agree.
 * Counters start at 0, name and endpoints at null, and inbound at false until set. The serial
 * version is pinned at 1, so changing a field's type breaks reading of older serialized copies
 * even though the ID stays the same.
 */
public class RouterInfo implements Serializable
{

    /**
     * @uml.property  name="serialVersionUID"
     */
    private static final long serialVersionUID = 1L;

    /**
     * @uml.property  name="name"
     */
    private String name;

    /**
     * @uml.property  name="totalRecorded"
     */
    private long totalRecorded;

    /**
     * @uml.property  name="totalRouted"
     */
    private long totalRouted;

    /**
     * @uml.property  name="notRouted"
     */
    private long notRouted;

    /**
     * @uml.property  name="caughtMessages"
     */
    private long caughtMessages;

    /**
     * @uml.property  name="endpoints"
     */
    private List<EndpointInfo> endpoints;

    /**
     * @uml.property  name="inbound"
     */
    private boolean inbound;

    /**
     * Getter of the property <tt>name</tt>
     * @return  Returns the name.
     * @uml.property  name="name"
     */
    public String getName()
    {
        return name;
    }

    /**
     * Setter of the property <tt>name</tt>
     * @param name  The name to set.
     * @uml.property  name="name"
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Getter of the property <tt>totalRecorded</tt>
     * @return  Returns the totalRecorded.
     * @uml.property  name="totalRecorded"
     */
    public long getTotalRecorded()
    {
        return totalRecorded;
    }

    /**
     * Setter of the property <tt>totalRecorded</tt>
     * @param totalRecorded  The totalRecorded to set.
     * @uml.property  name="totalRecorded"
     */
    public void setTotalRecorded(long totalRecorded)
    {
        this.totalRecorded = totalRecorded;
    }

    /**
     * Getter of the property <tt>totalRouted</tt>
     * @return  Returns the totalRouted.
     * @uml.property  name="totalRouted"
     */
    public long getTotalRouted()
    {
        return totalRouted;
    }

    /**
     * Setter of the property <tt>totalRouted</tt>
     * @param totalRouted  The totalRouted to set.
     * @uml.property  name="totalRouted"
     */
    public void setTotalRouted(long totalRouted)
    {
        this.totalRouted = totalRouted;
    }

    /**
     * Getter of the property <tt>notRouted</tt>
     * @return  Returns the notRouted.
     * @uml.property  name="notRouted"
     */
    public long getNotRouted()
    {
        return notRouted;
    }

    /**
     * Setter of the property <tt>notRouted</tt>
     * @param notRouted  The notRouted to set.
     * @uml.property  name="notRouted"
     */
    public void setNotRouted(long notRouted)
    {
        this.notRouted = notRouted;
    }

    /**
     * Getter of the property <tt>caughtMessages</tt>
     * @return  Returns the caughtMessages.
     * @uml.property  name="caughtMessages"
     */
    public long getCaughtMessages()
    {
        return caughtMessages;
    }

    /**
     * Setter of the property <tt>caughtMessages</tt>
     * @param caughtMessages  The caughtMessages to set.
     * @uml.property  name="caughtMessages"
     */
    public void setCaughtMessages(long caughtMessages)
    {
        this.caughtMessages = caughtMessages;
    }

    /**
     * Getter of the property <tt>endpoints</tt>
     * @return  Returns the endpoints.
     * @uml.property  name="endpoints"
     */
    public List<EndpointInfo> getEndpoints()
    {
        // Returns the stored list itself, not a copy, so changes made through it show in this
        // object. Returns null if the list was never set.
        return endpoints;
    }

    /**
     * Setter of the property <tt>endpoints</tt>
     * @param endpoints  The endpoints to set.
     * @uml.property  name="endpoints"
     */
    public void setEndpoints(List<EndpointInfo> endpoints)
    {
        // Keeps the caller's list by reference, so later changes to that list show here. The list
        // implementation and its elements must be serializable for this object to serialize.
        this.endpoints = endpoints;
    }

    /**
     * Getter of the property <tt>inbound</tt>
     * @return  Returns the inbound.
     * @uml.property  name="inbound"
     */
    public boolean isInbound()
    {
        return inbound;
    }

    /**
     * Setter of the property <tt>inbound</tt>
     * @param inbound  The inbound to set.
     * @uml.property  name="inbound"
     */
    public void setInbound(boolean inbound)
    {
        this.inbound = inbound;
    }
}

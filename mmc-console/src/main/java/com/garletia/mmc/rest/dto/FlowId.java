/*
 * Identifies a flow by its name and, optionally, by the application that defines it, and renders
 * that pair as text in two formats. Equality treats unset fields on the argument as wildcards,
 * while hashing uses the name alone.
 */
package com.garletia.mmc.rest.dto;

public class FlowId
{
    private String application;
    
    private String name;

    public FlowId()
    {
    }

    public FlowId(String name)
    {
        this.name = name;
    }

    public FlowId(String application, String name)
    {
        this.application = application;
        this.name = name;
    }

    public String getApplication()
    {
        return application;
    }

    public void setApplication(String application)
    {
        this.application = application;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * A null application means the flow is not tied to an application.
     */
    public boolean isDefinedInApplication()
    {
        return application != null;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
    
    /**
     * Example: name "orders" with application "shop" gives "orders [shop]", and with no
     * application it gives just "orders". A null name with an application gives "null [shop]"
     * through string concatenation.
     */
    public String getFullName()
    {
        String full = getName();
        if (application != null)
        {
            full += " [" + application +"]";
        }
        return full;
    }
    
    // Fields left null on the other object match any value here.
    @Override
    public boolean equals(Object object)
    {
        // Also returns false when the argument is null.
        if (!(object instanceof FlowId))
        {
            return false;
        }
        FlowId other = (FlowId) object;
        // Example: new FlowId("shop", "orders").equals(new FlowId("orders")) is true because the
        // argument has no application.
        if (other.name != null && !other.name.equals(this.name))
        {
            return false;
        }
        if (other.application != null && !other.application.equals(this.application))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString()
    {
        if (isDefinedInApplication())
        {
            // Uses parentheses where getFullName uses brackets, so name "orders" with application
            // "shop" gives "orders (shop)".
            return new StringBuilder(getName()).append(" (").append(getApplication()).append(")").toString();
        }
        return getName();
    }
}

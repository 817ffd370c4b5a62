/*
 * Identifies a flow by name and an optional application; a null application means the flow is not
 * defined in one. Equality, hashing and both text forms depend on these two fields, which stay
 * mutable through setters.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

public class FlowId implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;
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

    public boolean isDefinedInApplication()
    {
        return application != null;
    }

    @Override
    public int hashCode()
    {
        // Adds the two field hashes with null counted as 0, so objects that equals treats as equal
        // always hash alike.
        return (name != null ? name.hashCode() : 0) + (application != null ? application.hashCode() : 0);
    }

    public String getFullName()
    {
        String full = getName();
        if (application != null)
        {
            full += " [" + application + "]";
        }
        return full;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof FlowId))
        {
            return false;
        }
        FlowId other = (FlowId) object;

        // Each field matches when both are the same reference, including both null, or both are
        // non-null and equal by String.equals; one null and one not is a mismatch.
        boolean nameEqual = (name == other.name) ? true
                : ((name != null) && (other.name != null)) ? other.name.equals(name) : false;
        boolean appEqual = (application == other.application) ? true
                : ((application != null) && (other.application != null)) ? other.application.equals(application) : false;
        return nameEqual && appEqual;
    }
    
    @Override
    public String toString()
    {
        // Formats as name (application), while getFullName uses square brackets: name orders in
        // application shop gives "orders (shop)" here and "orders [shop]" there.
        return isDefinedInApplication() ? new StringBuilder(getName()).append(" (").append(getApplication()).append(")").toString() : getName();
    }
}

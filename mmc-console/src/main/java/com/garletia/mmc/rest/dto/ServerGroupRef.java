package com.garletia.mmc.rest.dto;

/**
 * Reference to a server group from a server: its name and its URL.
 */
public class ServerGroupRef
{
    private String name;
    /**
     * The group's URL. name is kept alongside it for display.
     */
    private String href;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getHref()
    {
        return href;
    }

    public void setHref(String href)
    {
        this.href = href;
    }
}

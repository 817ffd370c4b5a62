/*
 * Carries an agent's name and description as a plain serializable bean; the BeanModelTag marker
 * lets GXT wrap it as a bean model for its widgets.
 */
package com.garletia.mmc;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * An agent running in a Mule server, by name, with its description.
 */
public class Agent implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}

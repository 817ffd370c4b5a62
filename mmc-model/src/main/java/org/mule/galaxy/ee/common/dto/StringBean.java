package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * A plain string as a bean, so that lists of names (statistics, providers) can fill combo boxes, which
 * show the "name" of their models.
 */
public class StringBean implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String name;

    public StringBean()
    {
    }

    public StringBean(String name)
    {
        this.name = name;
    }

    public static StringBean toBean(String name)
    {
        return new StringBean(name);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}

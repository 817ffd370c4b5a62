package com.garletia.console.portlet;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A portlet a user put on a dashboard: its type (the id of a PortletDefinitionType), its position (column, and
 * index in the column; index -1 until the user places it), the server or cluster it shows, and its settings
 * (e.g. "server.group.ids").
 */
public class PortletDefinition implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String userId;
    private String serverId;
    private String clusterId;
    private long column;
    /**
     * -1 marks a portlet not yet placed. The column has no such marker and defaults to 0.
     */
    private long index = -1;
    private Map<String, String> configuration;

    public PortletDefinition()
    {
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @return the title the user gave the portlet, or null for the title of its type
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the id of the portlet definition type
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getServerId()
    {
        return serverId;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public long getColumn()
    {
        return column;
    }

    public void setColumn(long column)
    {
        this.column = column;
    }

    public long getIndex()
    {
        return index;
    }

    public void setIndex(long index)
    {
        this.index = index;
    }

    /**
     * @return the portlet's settings, or null until they are configured
     */
    public Map<String, String> getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Map<String, String> configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Each model must wrap a PortletDefinition, or the cast throws ClassCastException. The result
     * is a new list in the same order, and an empty list gives an empty list.
     */
    public static List<PortletDefinition> toPortletDef(List<BeanModel> models)
    {
        List<PortletDefinition> definitions = new ArrayList<PortletDefinition>();
        for (BeanModel model : models)
        {
            definitions.add((PortletDefinition) model.getBean());
        }
        return definitions;
    }

    @Override
    public String toString()
    {
        // Falls back to the type id when the user gave no title, so this returns null only when
        // both are null.
        return name != null ? name : type;
    }
}

/*
 * Holds one application archive version as a plain serializable bean that GXT can wrap as a model.
 * Identity rests on id alone: equals and hashCode both read only that field.
 */
package org.mule.galaxy.ee.common.dto;

import com.extjs.gxt.ui.client.data.BeanModelTag;

import java.io.Serializable;

/**
 * An application archive version in the repository, as a deployment refers to it.
 */
public class ApplicationDescriptor implements Serializable, BeanModelTag
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String version;
    private String path;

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

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the id, matching equals, so descriptors with the same id land in the same
        // hash bucket; a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof ApplicationDescriptor))
        {
            return false;
        }
        String otherId = ((ApplicationDescriptor) object).id;
        // Two descriptors are equal when their ids match, both null included; name, version and
        // path are ignored, so a set keeps one descriptor per id.
        return id == null ? otherId == null : id.equals(otherId);
    }
}

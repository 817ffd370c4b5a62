/*
 * Holds an application's id, name, link and parent path, and nests its versions as more
 * ApplicationInfo objects, so one value can describe a small tree.
 */
package com.garletia.mmc.rest.dto;

import java.util.List;

/**
 * An application of the repository, or one of its versions (with the path of its application).
 */
public class ApplicationInfo
{
    private String id;
    private String name;
    private String href;
    private String parentPath;
    /**
     * Each version is itself an ApplicationInfo and may carry versions of its own; the list is
     * null until set.
     */
    private List<ApplicationInfo> versions;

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

    public String getHref()
    {
        return href;
    }

    public void setHref(String href)
    {
        this.href = href;
    }

    public String getParentPath()
    {
        return parentPath;
    }

    public void setParentPath(String parentPath)
    {
        this.parentPath = parentPath;
    }

    public List<ApplicationInfo> getVersions()
    {
        return versions;
    }

    public void setVersions(List<ApplicationInfo> versions)
    {
        this.versions = versions;
    }
}

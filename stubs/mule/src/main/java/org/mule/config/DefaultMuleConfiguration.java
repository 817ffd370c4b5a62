/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.config.MuleConfiguration;

/**
 * Configuration of a Mule context. A configuration made for the container
 * ({@code containerMode}) is standalone; one made for an embedding application is not.
 */
public class DefaultMuleConfiguration implements MuleConfiguration
{
    private final boolean containerMode;
    private final Map<String, String> extendedProperties = new ConcurrentHashMap<String, String>();
    private String id = "default";
    private String workingDirectory;

    public DefaultMuleConfiguration()
    {
        this(false);
    }

    public DefaultMuleConfiguration(boolean containerMode)
    {
        this.containerMode = containerMode;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public boolean isStandalone()
    {
        return containerMode;
    }

    /**
     * The directory the context keeps its files in: unless set, .mule/&lt;id&gt; under the Mule home
     * (or under the current directory).
     */
    @Override
    public String getWorkingDirectory()
    {
        if (workingDirectory != null)
        {
            return workingDirectory;
        }
        String home = getMuleHomeDirectory();
        return new File(new File(home != null ? home : ".", ".mule"), id).getAbsolutePath();
    }

    public void setWorkingDirectory(String workingDirectory)
    {
        this.workingDirectory = workingDirectory;
    }

    @Override
    public String getMuleHomeDirectory()
    {
        return System.getProperty("mule.home");
    }

    @Override
    public String getExtendedProperty(String name)
    {
        return extendedProperties.get(name);
    }

    public void setExtendedProperty(String name, String value)
    {
        if (value == null)
        {
            extendedProperties.remove(name);
        }
        else
        {
            extendedProperties.put(name, value);
        }
    }
}

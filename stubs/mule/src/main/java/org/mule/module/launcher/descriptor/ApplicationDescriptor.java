/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher.descriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * What an application's deployment descriptor says.
 */
public class ApplicationDescriptor
{
    private String encoding;
    private String domain;
    /**
     * Empty by default in this stub, whereas the runtime's ApplicationDescriptor starts with
     * mule-config.xml as its one config resource.
     */
    private String[] configResources = new String[0];
    private Map<String, String> appProperties = new HashMap<String, String>();
    private boolean redeploymentEnabled = true;

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String[] getConfigResources()
    {
        return configResources;
    }

    public void setConfigResources(String[] configResources)
    {
        this.configResources = configResources;
    }

    public Map<String, String> getAppProperties()
    {
        return appProperties;
    }

    public void setAppProperties(Map<String, String> appProperties)
    {
        this.appProperties = appProperties;
    }

    public boolean isRedeploymentEnabled()
    {
        return redeploymentEnabled;
    }

    public void setRedeploymentEnabled(boolean redeploymentEnabled)
    {
        this.redeploymentEnabled = redeploymentEnabled;
    }
}

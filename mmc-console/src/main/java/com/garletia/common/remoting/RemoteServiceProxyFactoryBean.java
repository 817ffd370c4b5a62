package com.garletia.common.remoting;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * HTTP invoker proxy for a service of the agents: each call goes to the agent of the server named by
 * {@link RemoteContext#getServerId()}, at the URL the {@link RemoteServiceUrlBuilder} builds for the
 * service name.
 */
public class RemoteServiceProxyFactoryBean extends HttpInvokerProxyFactoryBean
{
    private String serviceName;
    private RemoteServiceUrlBuilder remoteServiceUrlBuilder;
    /**
     * Volatile so that threads calling through the proxy see the switch from the placeholder URL
     * to per-call URLs.
     */
    private volatile boolean initialized;

    @Override
    public void afterPropertiesSet()
    {
        // Both properties are required, since every call builds its URL from them.
        if (serviceName == null || remoteServiceUrlBuilder == null)
        {
            throw new IllegalArgumentException("Properties 'serviceName' and 'remoteServiceUrlBuilder' are required");
        }
        // The parent's setup rejects a missing service URL, so the service name is set as a
        // placeholder. Real URLs are built per call.
        if (super.getServiceUrl() == null)
        {
            setServiceUrl(serviceName);
        }
        super.afterPropertiesSet();
        initialized = true;
    }

    /**
     * The URL of the service on the agent of the current server (the service name while the proxy is set up).
     */
    @Override
    public String getServiceUrl()
    {
        // Evaluated on each call, so the target follows the calling thread's RemoteContext server
        // id.
        return initialized ? remoteServiceUrlBuilder.build(serviceName) : super.getServiceUrl();
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public void setRemoteServiceUrlBuilder(RemoteServiceUrlBuilder remoteServiceUrlBuilder)
    {
        this.remoteServiceUrlBuilder = remoteServiceUrlBuilder;
    }
}

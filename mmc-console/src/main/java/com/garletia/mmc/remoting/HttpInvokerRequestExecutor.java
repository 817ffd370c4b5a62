/*
 * Customizes the HTTP invoker client in two ways. It tags each outgoing POST with an X-InstanceID
 * header and logs a warning when a POST runs longer than a time threshold. Both POST factory
 * overrides read the server id that callers stored in RemoteContext. They then look up that
 * server's "instanceId" property in the registry, inside a JCR transaction run in privileged mode.
 * A missing id fails fast. A lookup error only drops the header, while a failure of the
 * transaction itself becomes a RuntimeException.
 */
package com.garletia.mmc.remoting;

import com.google.common.base.Preconditions;
import com.garletia.common.remoting.RemoteContext;
import com.garletia.common.remoting.StreamSupportingHttpInvokerRequestExecutor;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/**
 * Takes care of supplying headers to requests.
 * 
 */
public class HttpInvokerRequestExecutor extends StreamSupportingHttpInvokerRequestExecutor
{
    /**
     * Five seconds in milliseconds, the unit of the elapsed time measured with currentTimeMillis.
     */
    private static final int DEFAULT_THRESHOLD_TIME = (int) 5 * 1000;

    private final Registry registry;
    private final SessionFactory sessionFactory;

    /**
     * Compared strictly: with 5000, a POST of 7200 ms is logged, but one of exactly 5000 ms is
     * not.
     */
    private final int thresholdTime;

    public HttpInvokerRequestExecutor(Registry registry, SessionFactory sessionFactory)
    {
        this(registry, sessionFactory, DEFAULT_THRESHOLD_TIME);
    }

    public HttpInvokerRequestExecutor(Registry registry, SessionFactory sessionFactory, int thresholdTime)
    {
        Preconditions.checkNotNull(registry, "null registry");
        Preconditions.checkNotNull(registry, "null sessionFactory");
        this.registry = registry;
        this.sessionFactory = sessionFactory;
        this.thresholdTime = thresholdTime;
    }

    /**
     * Measure POST elapsed time. Write a warning log if it is above the given threshold.
     */
    @Override
    protected void executePostMethod(HttpInvokerClientConfiguration config, HostConfiguration hostConfig,
        HttpClient httpClient, PostMethod postMethod) throws IOException
    {
        long before = System.currentTimeMillis();
        try
        {
            super.executePostMethod(config, hostConfig, httpClient, postMethod);
        }
        finally
        {
            // Measured in finally, so a POST that throws is still timed and can still be logged
            // before the exception propagates.
            long elapsed = System.currentTimeMillis() - before;
            if (elapsed > thresholdTime && logger.isWarnEnabled())
            {
                logger.warn("Executed post on <" + config.getServiceUrl() + "> in <" + elapsed + "> ms");
            }
        }
    }

    @Override
    protected PostMethod createPostMethodForStreaming(HttpInvokerClientConfiguration config) throws IOException
    {
        PostMethod postMethod = super.createPostMethodForStreaming(config);

        // Resolved each time a POST is built, so the header always matches the server set in
        // RemoteContext for the current call.
        String instanceId = getServerInstanceId(RemoteContext.getServerId());

        // A null or blank instance id simply omits the header; the request is still sent.
        if (StringUtils.isNotBlank(instanceId))
        {
            postMethod.addRequestHeader("X-InstanceID", instanceId);
        }

        return postMethod;
    }

    @Override
    protected PostMethod createPostMethod(HttpInvokerClientConfiguration config) throws IOException
    {
        PostMethod postMethod = super.createPostMethod(config);

        String instanceId = getServerInstanceId(RemoteContext.getServerId());

        if (StringUtils.isNotBlank(instanceId))
        {
            postMethod.addRequestHeader("X-InstanceID", instanceId);
        }

        return postMethod;
    }

    protected final String getServerInstanceId(final String serverId)
    {
        if (serverId == null)
        {
            // Thrown before the try block, so it reaches the caller as-is rather than being
            // wrapped in the RuntimeException below.
            throw new IllegalArgumentException(
                    "Server ID hasn't been provided, invoke RemoteContext.setServerId(id) before calling this method");
        }

        try
        {
            // Paired with endDoPrivileged in the finally block, so privileged mode ends even when
            // the lookup throws.
            SecurityUtils.startDoPrivileged();

            return (String) JcrUtil.doInTransaction(sessionFactory, new JcrCallback()
            {
                @Override
                public Object doInJcr(Session session) throws IOException, RepositoryException
                {
                    try
                    {
                        Item server = registry.getItemById(serverId);
                        // The property is cast to String, so a value of another type fails here
                        // and is handled by the catch below.
                        String instanceId = (String) server.getProperty("instanceId");

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(String.format("Server name: %s ; Instance ID: %s", server.getName(),
                                instanceId));
                        }

                        return instanceId;
                    }
                    catch (Exception e)
                    {
                        // Errors inside the callback, such as an unknown server id, are only
                        // logged; the callback then returns null, so the request goes out without
                        // the header.
                        if (logger.isWarnEnabled())
                        {
                            logger.warn(String.format("Got exception while accessing Instance ID for Server <%s>",
                                serverId), e);
                        }
                    }

                    return null;
                }
            });

        }
        catch (Exception ex)
        {
            // Only failures raised by the transaction itself reach here.
            throw new RuntimeException("Failed to lookup server info for ID: " + serverId, ex);
        }
        finally
        {
            SecurityUtils.endDoPrivileged();
        }
    }
}

/*
 * Builds the URL of a named remote service for the server id held by RemoteContext. It reads the
 * server item's "server.agent.url" property from the registry inside a JCR transaction and appends
 * "/api/" and the service name. The lookup runs between startDoPrivileged and endDoPrivileged. Any
 * failure after the argument checks, including a missing agent URL, surfaces as a RuntimeException
 * wrapping the cause.
 */
package com.garletia.mmc.server;

import com.garletia.common.remoting.RemoteContext;

import java.io.IOException;
import java.text.MessageFormat;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.Item;
import org.mule.galaxy.Registry;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.util.SecurityUtils;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

public class RemoteServiceUrlBuilder implements com.garletia.common.remoting.RemoteServiceUrlBuilder {

    protected Log logger = LogFactory.getLog(getClass());

    private final Registry registry;
    private final SessionFactory sessionFactory;

    public RemoteServiceUrlBuilder(Registry registry, SessionFactory sessionFactory) {
        this.registry = registry;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public String build(final String serviceName) {
        // These checks run before the try, so they throw IllegalArgumentException directly rather
        // than the wrapped RuntimeException.
        if (serviceName == null) {
            throw new IllegalArgumentException("Missing mandatory parameter 'serviceName'");
        }
        final String serverId = RemoteContext.getServerId();
        if (serverId == null) {
            throw new IllegalArgumentException("Server ID hasn't been provided for service " + serviceName + ", invoke RemoteContext.setServerId(id) before calling this method");
        }

        try {
            SecurityUtils.startDoPrivileged();
            if (logger.isDebugEnabled()) logger.debug("Looking up agent url for server id: " + serverId);

            // The callback turns any lookup failure into a warning and a null result, which the
            // check below rejects. A non-String property fails the cast and is wrapped by the
            // catch.
            String agentApiEndpoint = (String) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                @Override
                public Object doInJcr(Session session) throws IOException, RepositoryException {
                    Object agentApiEndpoint = null;
                    try {
                        Item server = registry.getItemById(serverId);
                        agentApiEndpoint = server.getProperty("server.agent.url");
                    } catch (Exception e) {
                        if (logger.isWarnEnabled()) logger.warn("Got an exception while accessing agent URL for <" + serverId + ">", e);
                        return null;
                    }
                    return agentApiEndpoint;
                }
            });
            // Thrown inside the try, so the catch below wraps it in a RuntimeException.
            if (agentApiEndpoint == null) {
                throw new IllegalArgumentException("Failed to access agentApiEndpoint");
            }
            // With endpoint "E" and service "deployments", this yields "E/api/deployments".
            String url = MessageFormat.format("{0}/api/{1}", agentApiEndpoint, serviceName);
            if (logger.isDebugEnabled()) logger.debug(String.format("Server ID: %s ; Service URL: %s", serverId, url));
            return url;
        } catch (Exception e) {
            throw new RuntimeException("Failed to lookup server info for ID: " + serverId, e);
        } finally {
            // Runs on success and on every failure, so the privileged section is always closed.
            SecurityUtils.endDoPrivileged();
        }
    }

}

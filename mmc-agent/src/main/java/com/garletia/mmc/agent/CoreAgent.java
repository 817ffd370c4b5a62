/*
 * Runs an embedded Jetty server that serves a web application from the /mmc-support-app classpath
 * resource at the /mmc-support context path. initialise chooses the bind host and port, preferring
 * an MmcAwareMuleConfiguration, then system properties, then defaults. It opens a ServerConnector
 * on that address and builds the WebAppContext, publishing the Mule context, deployment service,
 * cluster extension, server and this agent as attributes. start then starts the server and the
 * context and tells each AgentServlet to switch to a secure connector if paired and to announce
 * itself. setMuleContext must come before initialise, and initialise before start.
 */
package com.garletia.mmc.agent;

import com.garletia.mmc.agent.config.MmcAwareMuleConfiguration;
import com.garletia.mmc.agent.web.AgentServlet;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.Servlet;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.config.i18n.MessageFactory;
import org.mule.module.launcher.DeploymentService;
import org.mule.util.FileUtils;

public class CoreAgent implements Lifecycle, MuleContextAware
{
    /**
     * The wildcard address binds the connector on every IPv4 interface.
     */
    public static final String DEFAULT_BIND_HOST = "0.0.0.0";
    /**
     * Used when neither the configuration nor the mule.mmc.bind.port property gives a port;
     * PortRangeParser splits it into the candidate ports.
     */
    public static final String DEFAULT_BIND_PORT_RANGE = "7777-7877";
    public static final String CONSOLE_AGENT_KEY = "consoleAgent";
    public static final String JETTY_SERVER_KEY = "jettyServer";
    /**
     * Initial value of the port field, so getPort reports 7777 until initialise has bound a port.
     */
    @Deprecated
    public static final int DEFAULT_BIND_PORT = 7777;
    public static final String PROPERTY_NAME_BIND_HOST = "mule.mmc.bind.host";
    public static final String PROPERTY_NAME_BIND_PORT = "mule.mmc.bind.port";
    /**
     * Given in seconds and turned into milliseconds by getConnectionTimeoutMs.
     */
    public static final String PROPERTY_CONNECTION_TIMEOUTSECS = "agent.connection.timeoutsecs";
    public static final String PROPERTY_SELECTORS = "mule.mmc.selectors";
    public static final String PROPERTY_ACCEPTORS = "mule.mmc.acceptors";

    protected final Log logger = LogFactory.getLog(getClass());

    protected Server httpServer;
    private static final String CONTEXT_PATH = "/mmc-support";
    private ServerConnector connector;
    private WebAppContext ctx;
    private int port = DEFAULT_BIND_PORT;
    private String host = DEFAULT_BIND_HOST;
    /**
     * Retry budget for bindFixedPort only. For example, 5 seconds gives 5000 ms of roughly
     * one-second retries, and 0 gives a single attempt that throws after a one-second pause.
     */
    private final int connectionTimeoutMs;
    private int selectors;
    private int acceptors;
    private MuleContext muleContext;
    private DeploymentService deploymentService;
    private ClusterCoreExtension clusterCoreExtension;


    public CoreAgent()
    {
        int processors = Runtime.getRuntime().availableProcessors();
        // The default is one selector per available processor, for example 8 on an 8-processor
        // machine; a non-numeric property value makes the constructor throw NumberFormatException.
        selectors = Integer.valueOf(System.getProperty(PROPERTY_SELECTORS, String
                .valueOf(processors)));
        // The default is half the processors, but at least one: 8 processors give 4 acceptors, and
        // 1 processor gives max(1, 0) = 1.
        acceptors = Integer.valueOf(System.getProperty(PROPERTY_ACCEPTORS, String
                .valueOf(Math.max(1, processors / 2))));
        connectionTimeoutMs = getConnectionTimeoutMs();

    }

    private int getConnectionTimeoutMs()
    {
        int timeout = 0;
        try
        {
            // An absent property passes null to parseInt, which throws NumberFormatException, so
            // missing and malformed values both give 0.
            timeout = Integer.parseInt(System.getProperty(PROPERTY_CONNECTION_TIMEOUTSECS));
        }
        catch (NumberFormatException e)
        {
            // missing or invalid value, no timeout
        }
        // For example, "30" becomes 30000 ms.
        return timeout * 1000;
    }

    @Override
    public void dispose()
    {
        // The null check, together with clearing the field below, makes repeated dispose calls, or
        // a call before initialise, do nothing.
        if (httpServer != null)
        {
            httpServer.destroy();
            httpServer = null;
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        String bindHost = null;

        // Needs setMuleContext to have been called first; otherwise this dereferences null.
        final MuleConfiguration muleConfiguration = muleContext.getConfiguration();
        if (muleConfiguration instanceof MmcAwareMuleConfiguration)
        {
            final MmcAwareMuleConfiguration config = (MmcAwareMuleConfiguration) muleConfiguration;
            bindHost = config.getMmcBindHost();
        }

        if (bindHost == null)
        {
            // If the configuration sets no bind host, fall back to the system property.
            bindHost = System.getProperty(PROPERTY_NAME_BIND_HOST, getHost());
        }
        // The chosen host is stored before the port search, because createJettyConnector reads it
        // through getHost.
        this.host = bindHost;

        String portString = null;
        if (muleConfiguration instanceof MmcAwareMuleConfiguration)
        {
            final MmcAwareMuleConfiguration config = (MmcAwareMuleConfiguration) muleConfiguration;
            portString = config.getMmcBindPort();
        }

        // The server must exist before the port search, because every connector is built against
        // this.httpServer.
        this.httpServer = new Server();

        if (portString == null)
        {
            portString = System.getProperty(PROPERTY_NAME_BIND_PORT, DEFAULT_BIND_PORT_RANGE);
        }
        if (portString != null)
        {
            // Leaves the opened connector in the connector field and the chosen port in the port
            // field, or throws InitialisationException.
            findNextAvailablePort(portString);
        }

        // Attaches the connector that findNextAvailablePort left open.
        this.httpServer.addConnector(connector);

        // The web app's temp directory is the /mmc-support folder under the context's working
        // directory.
        File workDir = FileUtils.newFile(muleConfiguration.getWorkingDirectory(), CONTEXT_PATH);
        if (!workDir.exists())
        {
            workDir.mkdirs();

            // Marked for deletion at JVM exit only when this call created it; an existing
            // directory is left alone.
            workDir.deleteOnExit();
        }

        this.ctx = new WebAppContext();
        this.ctx.setTempDirectory(workDir);
        // kept at start and stop: the statistics are saved in it (mmc-support/stats)
        this.ctx.setPersistTempDirectory(true);
        this.ctx.setContextPath(CONTEXT_PATH);
        try
        {
            URL resource = getClass().getResource("/mmc-support-app");

            if (resource == null)
            {
                // Without the bundled web resources there is nothing to serve, so initialisation
                // stops here.
                throw new InitialisationException(MessageFactory.createStaticMessage("Couldn't find Mule Management Support classes, did you properly deploy the module?"), this);
            }
            String url = resource.toURI().toString();
            this.ctx.setResourceBase(url);

            // The web app is served in place from the resource URL, with no extraction or copying
            // into the temp directory.
            this.ctx.setExtractWAR(false);
            this.ctx.setCopyWebDir(false);
            this.ctx.setLogUrlOnStart(false);

            // These attributes are how the web application's servlets reach the Mule context, the
            // deployment service, the cluster extension, the server and this agent; the last two
            // use the public key constants.
            this.ctx.setAttribute("muleContext", muleContext);
            this.ctx.setAttribute("deploymentService", deploymentService);
            this.ctx.setAttribute("clusterCoreExtension", clusterCoreExtension);
            this.ctx.setAttribute(JETTY_SERVER_KEY, this.httpServer);
            this.ctx.setAttribute(CONSOLE_AGENT_KEY, this);

            this.httpServer.setHandler(this.ctx);
            // Jetty does not stop this server at JVM shutdown; stopping is left to stop().
            this.httpServer.setStopAtShutdown(false);
        }
        catch (URISyntaxException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    @Override
    public void start() throws MuleException
    {
        try
        {
            // Any failure here, including a MuleException, is rethrown as an unchecked
            // RuntimeException.
            this.httpServer.start();
            this.ctx.start();
            // Let paired agent servlets switch to the secure connector
            ServletHandler handler = ctx.getServletHandler();
            // Only AgentServlet instances are told to switch connectors and announce; other
            // servlets in the context are skipped.
            for (ServletHolder holder : handler.getServlets())
            {
                Servlet servlet = holder.getServlet();
                if (servlet instanceof AgentServlet)
                {
                    ((AgentServlet) servlet).enableSecureConnectorIfPaired();
                    ((AgentServlet) servlet).announce();
                }
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to start the server.", e);
        }
    }

    @Override
    public void stop() throws MuleException
    {
        // Does nothing when dispose has already cleared the server or initialise never created
        // one.
        if (this.httpServer != null)
        {
            try
            {
                this.httpServer.stop();
            }
            catch (Exception e)
            {
                throw new RuntimeException("Failed to stop the server.", e);
            }
        }
    }

    public String getHost()
    {
        return this.host;
    }

    /**
     * Removes the plain connector from the server and stops it, then wakes any threads waiting on
     * this agent's monitor.
     */
    public void shutdownUnsecureConnector() throws Exception
    {
        this.httpServer.removeConnector(connector);
        this.connector.stop();
        synchronized (this)
        {
            notifyAll();
        }
    }

    /**
     * Re-adds the same connector object that shutdownUnsecureConnector removed and starts it, then
     * wakes any threads waiting on this agent's monitor.
     */
    public void startUnsecureConnector() throws Exception
    {
        this.httpServer.addConnector(connector);
        this.connector.start();
        synchronized (this)
        {
            notifyAll();
        }
    }

    /**
     * A range is tried in order, and the first port that opens wins: with "7777-7877" and ports
     * 7777 and 7778 busy, the port becomes 7779. A single value is treated as fixed and retried
     * until the connection timeout runs out. A string the parser rejects, including one with a bad
     * number (NumberFormatException is an IllegalArgumentException), gives a parse error.
     */
    protected void findNextAvailablePort(String portString) throws InitialisationException
    {
        try
        {
            PortRangeParser parser = new PortRangeParser(portString);
            if (parser.isRange())
            {
                /*
                 * User hasn't specified a single fixed port, so try a bunch of
                 * ports within a range.
                 */
                boolean portFound = false;
                for (Integer aPort : parser)
                {
                    try
                    {
                        if (logger.isDebugEnabled())
                        {
                            String msg = String.format("Checking to see if port %d in range '%s' is available...", aPort, portString);
                            logger.debug(msg);
                        }

                        bindDynamicPort(aPort);

                        portFound = true;

                        // The port field is set only after the bind succeeds, so it never records
                        // a port that is in use.
                        this.port = aPort;

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(String.format("Port %d appears to be free, will use it", port));
                        }
                        break;
                    }
                    catch (IOException e)
                    {
                        if (logger.isDebugEnabled())
                        {
                            String msg = String.format("Port %d is in use...", aPort);
                            logger.debug(msg);
                        }
                    }
                }

                if (!portFound)
                {
                    // Reached only when every port in the range failed to open.
                    throw new InitialisationException(
                            MessageFactory.createStaticMessage(String.format("No available ports in the range '%s'", portString)), this);
                }

            }
            else
            {
                /*
                 * Port was specified as a single fixed number, try to bind to it and don't bother
                 * trying other ports
                 */
                try
                {
                    // Set before binding so that the error message below reports the requested
                    // port.
                    this.port = parser.iterator().next();

                    bindFixedPort(this.port);
                }
                catch (IOException e)
                {
                    throw new InitialisationException(
                            MessageFactory.createStaticMessage(String.format("Port specified as fixed (%d), but is not available", port)), this);
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new InitialisationException(
                    MessageFactory.createStaticMessage(String.format("Couldn't parse custom bind port string '%s'", portString)), this);
        }

    }

    /**
     * One attempt only: open throws IOException if the port is taken, and the range loop moves on
     * to the next port.
     */
    protected void bindDynamicPort(final int thePort) throws IOException
    {
        this.connector = createJettyConnector(thePort);

        this.connector.open();
    }

    protected void bindFixedPort(final int thePort) throws IOException
    {
        // The timer starts before the first attempt, so the time spent in failed opens and in the
        // one-second sleeps all counts against connectionTimeoutMs.
        final long startTime = System.currentTimeMillis();

        while (true)
        {
            try
            {
                this.connector = createJettyConnector(thePort);

                this.connector.open();
                return;
            }
            catch (IOException e)
            {
                // The failed connector is closed before a fresh one is created for the next
                // attempt.
                this.connector.close();

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e2)
                {
                    /* ignore */
                }

                // The timeout is checked only after sleeping, so even a zero timeout waits about
                // one second before the last IOException is rethrown.
                final boolean timeout = System.currentTimeMillis() - startTime > connectionTimeoutMs;
                if (timeout)
                {
                    throw e;
                }
            }
        }
    }

    private ServerConnector createJettyConnector(final int thePort)
    {
        // Uses the acceptor and selector counts fixed in the constructor.
        ServerConnector result = new ServerConnector(this.httpServer, acceptors, selectors);

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Starting connector at %s:%d", getHost(), thePort));
        }

        result.setPort(thePort);
        result.setHost(getHost());

        boolean reuseAddress = isSafeToReuseAddress();

        // Address reuse is on except on Windows.
        result.setReuseAddress(reuseAddress);

        return result;
    }

    private boolean isSafeToReuseAddress()
    {
        // Address reuse is not enabled on Windows
        return !SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * After initialise this is the bound port; before it, 7777.
     */
    public int getPort()
    {
        return this.port;
    }

    public int getAcceptors()
    {
        return acceptors;
    }


    public int getSelectors()
    {
        return selectors;
    }

    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension)
    {
        this.clusterCoreExtension = clusterCoreExtension;
    }
}

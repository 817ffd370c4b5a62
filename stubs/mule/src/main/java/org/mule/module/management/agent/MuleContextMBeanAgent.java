/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.agent;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.mule.AbstractAgent;
import org.mule.api.MuleException;
import org.mule.api.MuleRuntimeException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.config.MuleManifest;
import org.mule.config.i18n.MessageFactory;
import org.mule.module.management.mbean.MuleServiceMBean;

/**
 * JMX view of a context: while the context runs, its {@link MuleServiceMBean} is
 * registered in the platform MBean server as {@code Mule.<context id>:name=MuleContext}.
 */
public class MuleContextMBeanAgent extends AbstractAgent
{
    public static final String NAME = "jmx-agent";

    private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
    private ObjectName objectName;
    private long startTime;

    public MuleContextMBeanAgent()
    {
        super(NAME);
    }

    @Override
    public String getDescription()
    {
        return "JMX Agent" + (objectName != null ? " (" + objectName + ")" : "");
    }

    @Override
    public void initialise() throws InitialisationException
    {
    }

    @Override
    public synchronized void start() throws MuleException
    {
        if (objectName != null)
        {
            return;
        }
        try
        {
            ObjectName name = ObjectName.getInstance("Mule." + muleContext.getConfiguration().getId() + ":name=MuleContext");
            if (mBeanServer.isRegistered(name))
            {
                mBeanServer.unregisterMBean(name);
            }
            startTime = System.currentTimeMillis();
            mBeanServer.registerMBean(new StandardMBean(new MuleService(), MuleServiceMBean.class), name);
            objectName = name;
        }
        catch (JMException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Cannot register the context's MBean"), e);
        }
    }

    @Override
    public synchronized void stop() throws MuleException
    {
        if (objectName == null)
        {
            return;
        }
        try
        {
            if (mBeanServer.isRegistered(objectName))
            {
                mBeanServer.unregisterMBean(objectName);
            }
        }
        catch (JMException e)
        {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage("Cannot unregister " + objectName), e);
        }
        finally
        {
            objectName = null;
        }
    }

    @Override
    public void dispose()
    {
    }

    private class MuleService implements MuleServiceMBean
    {
        @Override
        public String getServerId()
        {
            return muleContext.getConfiguration().getId();
        }

        @Override
        public String getVersion()
        {
            return MuleManifest.getProductVersion();
        }

        @Override
        public String getVendor()
        {
            return MuleManifest.getVendorName();
        }

        @Override
        public String getBuildNumber()
        {
            return MuleManifest.getBuildNumber();
        }

        @Override
        public String getBuildDate()
        {
            // This stub always answers null, whereas the runtime's MuleService reports the build
            // date that MuleManifest gives.
            return null;
        }

        @Override
        public String getCopyright()
        {
            return null;
        }

        /**
         * The stand-in runtime has no licence.
         */
        @Override
        public String getLicense()
        {
            return null;
        }

        @Override
        public String getHostname()
        {
            try
            {
                return InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                return null;
            }
        }

        @Override
        public String getHostIp()
        {
            try
            {
                return InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                return null;
            }
        }

        @Override
        public String getOsVersion()
        {
            return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
        }

        @Override
        public String getJdkVersion()
        {
            return System.getProperty("java.version") + " (" + System.getProperty("java.vm.info") + ")";
        }

        @Override
        public String getConfigBuilderClassName()
        {
            return null;
        }

        @Override
        public String getStartTime()
        {
            return new Date(startTime).toString();
        }

        @Override
        public long getFreeMemory()
        {
            return Runtime.getRuntime().freeMemory();
        }

        @Override
        public long getMaxMemory()
        {
            return Runtime.getRuntime().maxMemory();
        }

        @Override
        public long getTotalMemory()
        {
            return Runtime.getRuntime().totalMemory();
        }

        @Override
        public boolean isInitialised()
        {
            String phase = muleContext.getLifecycleManager().getCurrentPhase();
            return !LifecycleManager.NOT_IN_LIFECYCLE_PHASE.equals(phase);
        }

        @Override
        public boolean isStopped()
        {
            return !muleContext.getLifecycleManager().getState().isStarted();
        }
    }
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.config.i18n.MessageFactory;
import org.mule.module.launcher.DeploymentException;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.StartupListener;
import org.mule.module.launcher.application.Application;

/**
 * The deployment service of the stand-in runtime: it holds the applications added
 * to it, deploys them when it starts (then tells its startup listeners), and
 * undeploys and redeploys them on request. It has no reader of application archives:
 * it runs the applications given to it as Java, and refuses to deploy an archive.
 */
public class RuntimeDeploymentService implements DeploymentService
{
    protected final Log logger = LogFactory.getLog(getClass());

    private final List<RuntimeApplication> applications = new CopyOnWriteArrayList<RuntimeApplication>();
    private final List<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<DeploymentListener>();
    private final List<StartupListener> startupListeners = new CopyOnWriteArrayList<StartupListener>();
    private final ReentrantLock lock = new ReentrantLock();
    private volatile boolean started;

    /**
     * Adds an application; it is deployed at once if the service has started.
     */
    public void addApplication(RuntimeApplication application)
    {
        lock.lock();
        try
        {
            applications.add(application);
            if (started)
            {
                deploy(application);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Deploys every application, then tells the startup listeners.
     */
    public void start()
    {
        lock.lock();
        try
        {
            for (RuntimeApplication application : applications)
            {
                deploy(application);
            }
            started = true;
        }
        finally
        {
            lock.unlock();
        }
        for (StartupListener listener : startupListeners)
        {
            try
            {
                listener.onAfterStartup();
            }
            catch (RuntimeException e)
            {
                logger.error("Startup listener " + listener + " failed", e);
            }
        }
    }

    /**
     * Undeploys every application.
     */
    public void stop()
    {
        lock.lock();
        try
        {
            started = false;
            for (RuntimeApplication application : applications)
            {
                try
                {
                    application.undeploy();
                }
                catch (RuntimeException e)
                {
                    logger.warn("Failed to undeploy " + application, e);
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    private void deploy(RuntimeApplication application)
    {
        application.deploy();
        for (DeploymentListener listener : deploymentListeners)
        {
            listener.onDeploymentSuccess(application.getArtifactName());
        }
    }

    @Override
    public List<Application> getApplications()
    {
        return new ArrayList<Application>(applications);
    }

    @Override
    public Application findApplication(String appName)
    {
        return find(appName);
    }

    private RuntimeApplication find(String appName)
    {
        for (RuntimeApplication application : applications)
        {
            if (application.getArtifactName().equals(appName))
            {
                return application;
            }
        }
        return null;
    }

    @Override
    public ReentrantLock getLock()
    {
        return lock;
    }

    @Override
    public void deploy(URL appArchiveUrl) throws IOException
    {
        throw new DeploymentException(MessageFactory.createStaticMessage(
            "Cannot deploy " + appArchiveUrl + ": the stand-in runtime does not read application archives"));
    }

    @Override
    public void undeploy(String appName)
    {
        lock.lock();
        try
        {
            RuntimeApplication application = find(appName);
            if (application == null)
            {
                return;
            }
            try
            {
                application.undeploy();
            }
            catch (RuntimeException e)
            {
                for (DeploymentListener listener : deploymentListeners)
                {
                    listener.onUndeploymentFailure(appName, e);
                }
                throw e;
            }
            applications.remove(application);
            for (DeploymentListener listener : deploymentListeners)
            {
                listener.onUndeploymentSuccess(appName);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Undeploys the application and deploys it again with a new context.
     */
    @Override
    public void redeploy(String artifactName)
    {
        lock.lock();
        try
        {
            RuntimeApplication application = find(artifactName);
            if (application == null)
            {
                throw new DeploymentException(MessageFactory.createStaticMessage("No application [" + artifactName + "]"));
            }
            application.undeploy();
            for (DeploymentListener listener : deploymentListeners)
            {
                listener.onUndeploymentSuccess(artifactName);
            }
            deploy(application);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void addDeploymentListener(DeploymentListener listener)
    {
        deploymentListeners.add(listener);
    }

    @Override
    public void removeDeploymentListener(DeploymentListener listener)
    {
        deploymentListeners.remove(listener);
    }

    @Override
    public void addStartupListener(StartupListener listener)
    {
        startupListeners.add(listener);
    }
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.config.i18n.MessageFactory;
import org.mule.module.launcher.DeploymentException;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.StartupListener;
import org.mule.module.launcher.application.Application;
import org.mule.module.launcher.descriptor.ApplicationDescriptor;
import org.mule.module.reboot.MuleContainerBootstrapUtils;

/**
 * The deployment service of the stand-in runtime: it holds the applications added
 * to it, deploys them and those unpacked under {@code apps/} when it starts (then tells its startup listeners), and
 * undeploys and redeploys them on request. The applications given to it are built in Java.
 * An application archive is deployed the way the host part of a Mule runtime does it:
 * unpacked under {@code apps/<name>}, its descriptor {@code mule-deploy.properties} read if
 * present, and an application of that name registered and started. The stand-in cannot
 * build flows from the archive's Mule configuration (that is the Mule engine): such an
 * application runs with no flows. Undeploying it deletes its folder.
 */
public class RuntimeDeploymentService implements DeploymentService
{
    private static final String ARCHIVE_EXTENSION = ".zip";

    protected final Log logger = LogFactory.getLog(getClass());

    private final List<RuntimeApplication> applications = new CopyOnWriteArrayList<RuntimeApplication>();
    private final List<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<DeploymentListener>();
    private final List<StartupListener> startupListeners = new CopyOnWriteArrayList<StartupListener>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Set<String> unpacked = new CopyOnWriteArraySet<String>();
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
            // as the runtime does at its start, the applications left unpacked under apps/ by an earlier run
            File[] folders = MuleContainerBootstrapUtils.getMuleAppsDir().listFiles(File::isDirectory);
            for (File folder : folders != null ? folders : new File[0])
            {
                if (find(folder.getName()) == null)
                {
                    try
                    {
                        deployFolder(folder);
                    }
                    catch (IOException | RuntimeException e)
                    {
                        logger.error("Failed to deploy " + folder, e);
                    }
                }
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
     * Undeploys every application, and forgets the listeners (those of a runtime started again subscribe anew).
     */
    public void stop()
    {
        lock.lock();
        try
        {
            started = false;
            deploymentListeners.clear();
            startupListeners.clear();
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

    /**
     * Listeners only ever hear of success here. Mule also sends onDeploymentStart before a
     * deployment and onDeploymentFailure when one fails; this stub sends neither, and a failure
     * simply propagates to the caller.
     */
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
        File archive;
        try
        {
            archive = new File(appArchiveUrl.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            throw new DeploymentException(MessageFactory.createStaticMessage("Cannot deploy " + appArchiveUrl + ": not a file"), e);
        }
        String name = archive.getName().endsWith(ARCHIVE_EXTENSION)
                      ? archive.getName().substring(0, archive.getName().length() - ARCHIVE_EXTENSION.length())
                      : archive.getName();
        lock.lock();
        try
        {
            if (find(name) != null)
            {
                undeploy(name);
            }
            File folder = new File(MuleContainerBootstrapUtils.getMuleAppsDir(), name);
            delete(folder);
            try
            {
                unpack(archive, folder);
            }
            catch (IOException e)
            {
                delete(folder);
                throw new DeploymentException(MessageFactory.createStaticMessage("Cannot deploy " + appArchiveUrl + ": " + e.getMessage()), e);
            }
            try
            {
                deployFolder(folder);
            }
            catch (RuntimeException e)
            {
                delete(folder);
                throw e;
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Registers and deploys the application unpacked in the folder (named after it); one that fails is forgotten.
     */
    private void deployFolder(File folder) throws IOException
    {
        final String name = folder.getName();
        RuntimeApplication application = new RuntimeApplication(name, descriptor(folder), new Callable<MuleContext>()
        {
            @Override
            public MuleContext call() throws Exception
            {
                // an application with no flows: the stand-in does not read Mule configurations
                return RuntimeApplication.newContext(name);
            }
        });
        unpacked.add(name);
        applications.add(application);
        try
        {
            deploy(application);
        }
        catch (RuntimeException e)
        {
            applications.remove(application);
            unpacked.remove(name);
            throw e;
        }
    }

    /**
     * Unpacks the archive's entries into the folder; an entry may not leave it.
     */
    private static void unpack(File archive, File folder) throws IOException
    {
        String base = folder.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(archive))
        {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File file = new File(folder, entry.getName());
                if (!file.getCanonicalPath().startsWith(base))
                {
                    throw new IOException("entry " + entry.getName() + " is outside the application folder");
                }
                if (entry.isDirectory())
                {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry))
                {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * The application's descriptor: mule-deploy.properties of its folder if there is one
     * (config.resources, encoding, domain, redeployment.enabled), else mule-config.xml.
     */
    private static ApplicationDescriptor descriptor(File folder) throws IOException
    {
        Properties properties = new Properties();
        File file = new File(folder, "mule-deploy.properties");
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }
        }
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.setConfigResources(properties.getProperty("config.resources", "mule-config.xml").trim().split("\\s*,\\s*"));
        descriptor.setEncoding(properties.getProperty("encoding", "UTF-8"));
        descriptor.setDomain(properties.getProperty("domain", "default"));
        descriptor.setRedeploymentEnabled(Boolean.parseBoolean(properties.getProperty("redeployment.enabled", "true")));
        return descriptor;
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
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
                // Unlike Mule, this stub sends no onUndeploymentStart before undeploying.
                // Listeners hear only the outcome.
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
            if (unpacked.remove(appName))
            {
                delete(new File(MuleContainerBootstrapUtils.getMuleAppsDir(), appName));
            }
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

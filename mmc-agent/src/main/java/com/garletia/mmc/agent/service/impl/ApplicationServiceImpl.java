/*
 * Manages Mule applications through the deployment service supplied by AbstractService: listing
 * them, deploying an uploaded archive, redeploying, undeploying, starting, restarting and
 * stopping. Every operation that changes state first calls checkInvariants to reject embedded
 * mode, then tries the deployment service's shared ReentrantLock without waiting, so a concurrent
 * operation fails at once instead of blocking. list waits up to one second for that lock and
 * otherwise returns the last snapshot it built. Deployment events are passed on to registered
 * ApplicationListener instances by an inner listener that afterPropertiesSet attaches and destroy
 * detaches.
 */
package com.garletia.mmc.agent.service.impl;

import com.garletia.mmc.agent.v3.dto.ApplicationInfo;
import com.garletia.mmc.agent.v3.dto.DeploymentException;
import com.garletia.mmc.agent.v3.service.ApplicationService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.application.Application;
import org.mule.module.launcher.descriptor.ApplicationDescriptor;
import org.mule.module.reboot.MuleContainerBootstrapUtils;
import org.springframework.beans.factory.DisposableBean;

/**
 * Application service implementation
 */
public class ApplicationServiceImpl extends AbstractService implements ApplicationService, DisposableBean {

    protected final Log logger = LogFactory.getLog(getClass());
    /**
     * Appended to the application name to name the temporary archive, so "orders" is written as
     * "orders.zip".
     */
    private static final String DEFAULT_MULE_APPLICATION_EXTENSION = ".zip";

    private MBeanServer mBeanServer;
    /**
     * Copy-on-write, so the fire methods can iterate while other threads register listeners
     * without a ConcurrentModificationException.
     */
    private final List<ApplicationListener> applicationListeners = new CopyOnWriteArrayList<ApplicationListener>();
    /**
     * Snapshot from the last listing that got the lock; it starts empty, so a busy lock before any
     * successful listing yields an empty set.
     */
    private Set<ApplicationInfo> cachedApplications = Collections.emptySet();
    /**
     * Translates deployment-service events into ApplicationListener calls; deployment failures are
     * not overridden and so reach no listener.
     */
    private final DeploymentListener deploymentListener = new AbstractDeploymentListener() {
        @Override
        public void onDeploymentSuccess(String applicationName) {
            fireApplicationAdded(applicationName);
        }

        @Override
        public void onUndeploymentSuccess(String applicationName) {
            fireApplicationRemoved(applicationName);
        }

        // A failed undeployment is still reported as a removal, so listeners drop the application
        // even though the service could not undeploy it.
        @Override
        public void onUndeploymentFailure(String artifactName, Throwable cause) {
            fireApplicationRemoved(artifactName);
        }
    };

    /**
     * Existing applications are announced before the listener is attached, so listeners registered
     * before this call see every application already deployed; listeners registered later miss
     * these initial events.
     */
    public void afterPropertiesSet() throws Exception {
        if (!isEmbedded()) {
            for (Application application : getDeploymentService().getApplications()) {
                fireApplicationAdded(application.getArtifactName());
            }

            getDeploymentService().addDeploymentListener(deploymentListener);
        } else if (logger.isInfoEnabled()) {
            logger.info("Mule is running in embedded mode, deployment service will be disabled.");
        }
    }

    /**
     * Detaches only when not embedded, matching afterPropertiesSet, which attached only in that
     * case.
     */
    public void destroy() throws Exception {
        if (!isEmbedded()) {
            getDeploymentService().removeDeploymentListener(deploymentListener);
        }
    }

    public final void registerApplicationListener(ApplicationListener listener) {
        applicationListeners.add(listener);
    }

    /**
     * Listeners are called in registration order; an exception from one is logged and the
     * remaining listeners are still notified.
     */
    protected final void fireApplicationAdded(String applicationName) {
        for (ApplicationListener listener : applicationListeners) {
            try {
                listener.onApplicationAdded(applicationName);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Got exception while firing <" + listener + ">", e);
                }
            }
        }
    }

    protected final void fireApplicationRemoved(String applicationName) {
        for (ApplicationListener listener : applicationListeners) {
            try {
                listener.onApplicationRemoved(applicationName);
            } catch (Exception e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Got exception while firing <" + listener + ">", e);
                }
            }
        }
    }

    public Set<ApplicationInfo> list() {
        // The same lock guards every deploy, undeploy, start, restart and stop in this class, so a
        // listing never sees an operation half done.
        final ReentrantLock lock = getDeploymentService().getLock();

        try {
            // Fall back to the last known applications if the deployment lock is busy.
            if (!lock.tryLock(1, TimeUnit.SECONDS)) {
                return getCachedApplications();
            }

            final Set<ApplicationInfo> applications = new HashSet<ApplicationInfo>();
            for (Application application : getDeploymentService().getApplications()) {
                // Applications without a MuleContext are left out because toDTO needs the context
                // to work out a status.
                if (application.getMuleContext() == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("MuleContext for <%s> is null", application.getArtifactName()));
                    }
                    continue;
                }
                applications.add(toDTO(application));

            }
            // Replaces the snapshot so a later call that cannot get the lock returns this result.
            setCachedApplications(applications);
            return applications;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns an empty set, not the cached snapshot.
            Thread.currentThread().interrupt();
            return Collections.emptySet();
        } finally {
            // On the timeout path the lock was never acquired, so the check keeps unlock from
            // throwing IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    protected final Set<ApplicationInfo> getCachedApplications() {
        return cachedApplications;
    }

    protected final void setCachedApplications(Set<ApplicationInfo> applications) {
        this.cachedApplications = applications;
    }

    /**
     * Requires a non-null MuleContext; a lifecycle phase that toDTO(MuleContext) does not
     * recognise makes it throw, and that exception leaves list uncaught.
     */
    protected final ApplicationInfo toDTO(Application application) {
        final ApplicationInfo applicationInfo = new ApplicationInfo();

        applicationInfo.setName(application.getArtifactName());
        applicationInfo.setStatus(toDTO(application.getMuleContext()));

        // Add application descriptor properties.
        ApplicationDescriptor descriptor = application.getDescriptor();

        applicationInfo.setEncoding(descriptor.getEncoding());
        applicationInfo.setDomain(descriptor.getDomain());
        applicationInfo.setConfigResources(descriptor.getConfigResources());
        applicationInfo.setAppProperties(descriptor.getAppProperties());
        applicationInfo.setRedeploymentEnabled(descriptor.isRedeploymentEnabled());

        return applicationInfo;
    }

    /**
     * Maps the lifecycle manager's phase name to a status, e.g. "stop" gives STOPPED; any other
     * phase, null included, throws IllegalStateException.
     */
    protected final ApplicationInfo.Status toDTO(MuleContext context) {
        final String currentPhase = context.getLifecycleManager().getCurrentPhase();

        if ("dispose".equals(currentPhase)) {
            return ApplicationInfo.Status.DISPOSED;
        } else if ("stop".equals(currentPhase)) {
            return ApplicationInfo.Status.STOPPED;
        } else if ("start".equals(currentPhase)) {
            return ApplicationInfo.Status.STARTED;
        } else if ("initialise".equals(currentPhase)) {
            return ApplicationInfo.Status.INITIALISED;
        } else {
            throw new IllegalStateException(String.format("Unknow state for <%s>", context));
        }
    }

    protected final boolean isDeployed(String name) {
        if (getDeploymentService().findApplication(name) != null) {
            return true;
        }

        return false;
    }

    /**
     * Builds the agent's DeploymentException from Mule's: the cause is wrapped when there is one,
     * otherwise the exception's toString text becomes the message.
     */
    protected final DeploymentException asSerializable(org.mule.module.launcher.DeploymentException dex) {
        if (dex.getCause() != null) {
            return new DeploymentException(dex.getCause());
        }

        return new DeploymentException(dex.toString());
    }

    public void deploy(String name, InputStream inputStream) throws DeploymentException, IOException {
        checkInvariants();

        // The stream is written to disk before the lock is taken, so the upload does not hold up
        // other operations; a failure here propagates before the try block is entered.
        final File appFile = copy(name, inputStream);

        // Obtain deployment lock.
        final ReentrantLock lock = getDeploymentService().getLock();
        try {
            // A zero timeout makes a busy lock fail at once. When redeploy calls this method its
            // thread already holds the lock, and the reentrant tryLock succeeds.
            if (!lock.tryLock(0, TimeUnit.SECONDS)) {
                throw new IOException("Another deployment operation is in progress");
            }

            // Check for previous deployments.
            if (isDeployed(name)) {
                // undeploy takes the same lock again; its finally releases only that extra hold,
                // so this method still owns the lock afterwards.
                undeploy(name);
            } else if (logger.isDebugEnabled()) {
                logger.debug(String.format("Skipping undeployment of not deployed application [%s]", name));
            }

            // Try deploying given application, it might fail!
            getDeploymentService().deploy(appFile.toURI().toURL());

            if (logger.isInfoEnabled()) {
                logger.info(String.format("Successfully deployed [%s]", name));
            }
        } catch (InterruptedException e) {
            throw new IOException(String.format("Deployment of [%s] has been interrupted", name));
        } catch (org.mule.module.launcher.DeploymentException dex) {
            // On a failed deployment the folder named after the application under the Mule apps
            // directory is deleted, but only if its canonical path stays inside that directory, so
            // a name such as "../x" cannot delete a folder elsewhere.
            File appsDir = MuleContainerBootstrapUtils.getMuleAppsDir();
            File appFolder = new File(appsDir, name);
            if (isInside(appsDir, appFolder)) {
                FileUtils.deleteDirectory(appFolder);
            }
            throw asSerializable(dex);
        } finally {
            // Nested finally blocks make sure the unlock and the temp-file removal run even if
            // closing the stream throws.
            try {
                IOUtils.closeQuietly(inputStream);
            } catch (Exception ignore) {
                logger.debug("Could not close input stream when deploying " + name, ignore);
            } finally {
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
                // Deletes the temporary archive after success and after failure alike; the boolean
                // result is ignored.
                appFile.delete();
            }
        }
    }

    /**
     * Holds the lock across both the undeploy and the nested deploy, so no other operation can run
     * between them. deploy then finds the application gone and skips its own undeploy.
     */
    public void redeploy(String name, InputStream inputStream) throws DeploymentException, IOException {
        checkInvariants();

        final ReentrantLock lock = getDeploymentService().getLock();
        try {
            // If we're already deploying/undeploying, then barf.
            if (!lock.tryLock(0, TimeUnit.SECONDS)) {
                throw new IOException("Another deployment operation is in progress");
            }

            // Always remove the previous deployment for this application.
            if (isDeployed(name)) {
                undeploy(name);
            } else if (logger.isDebugEnabled()) {
                logger.debug(String.format("Skipping undeployment of not deployed application [%s]", name));
            }

            // Re-deploy the new application.
            deploy(name, inputStream);
        } catch (InterruptedException e) {
            // Handle potential interruptions midway through processing the
            // mule application file.
            throw new IOException(String.format("Redeployment of [%s] has been interrupted", name));
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Throws RuntimeException when the lock is busy, only logs a warning when the application is
     * unknown, and on interrupt restores the flag and returns without undeploying.
     */
    public void undeploy(String name) {
        checkInvariants();

        final ReentrantLock lock = getDeploymentService().getLock();

        try {
            if (!lock.tryLock(0, TimeUnit.SECONDS)) {
                throw new RuntimeException("Another deployment operation is in progress");
            } else if (!isDeployed(name)) {
                final String message = String.format("Cannot find application [%s]", name);

                if (logger.isWarnEnabled()) {
                    logger.warn(message);
                }

                return;
            }

            getDeploymentService().undeploy(name);

            if (logger.isInfoEnabled()) {
                logger.info(String.format("Successfully undeployed [%s]", name));
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (org.mule.module.launcher.DeploymentException e) {
            // Mule's exception is first converted by asSerializable and then wrapped, because this
            // method declares no checked exceptions.
            throw new RuntimeException(asSerializable(e));
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * An unknown application is rejected with IllegalArgumentException while the lock is held; the
     * finally block still releases it.
     */
    public void start(String name) {
        checkInvariants();

        final ReentrantLock lock = getDeploymentService().getLock();

        try {
            // If we're already deploying/undeploying, then barf.
            if (!lock.tryLock(0, TimeUnit.SECONDS)) {
                throw new RuntimeException("Another deployment operation is in progress");
            } else {
                final Application application = getDeploymentService().findApplication(name);

                if (application == null) {
                    final String message = String.format("Cannot find application [%s]", name);

                    if (logger.isWarnEnabled()) {
                        logger.warn(message);
                    }

                    throw new IllegalArgumentException(message);
                }
                MuleContext context = getContext(name);
                ClassLoader original = Thread.currentThread().getContextClassLoader();
                // The application starts with its own execution class loader as the thread's
                // context loader; the finally restores the caller's loader even if start throws.
                Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
                try {
                    application.start();
                } finally {
                    Thread.currentThread().setContextClassLoader(original);
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info(String.format("Successfully started [%s]", name));
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void restart(String name) {
        checkInvariants();

        final ReentrantLock lock = getDeploymentService().getLock();

        try {
            // If we're already deploying/undeploying, then barf.
            if (!lock.tryLock(0, TimeUnit.SECONDS)) {
                throw new RuntimeException("Another deployment operation is in progress");
            } else {
                final Application application = getDeploymentService().findApplication(name);

                if (application == null) {
                    final String message = String.format("Cannot find application [%s]", name);

                    if (logger.isWarnEnabled()) {
                        logger.warn(message);
                    }

                    throw new IllegalArgumentException(message);
                }

                MuleContext context = getContext(name);
                ClassLoader original = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
                try {
                    // The restart is carried out by the deployment service's redeploy of the
                    // artifact, run under the application's class loader like start.
                    getDeploymentService().redeploy(application.getArtifactName());
                } finally {
                    Thread.currentThread().setContextClassLoader(original);
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info(String.format("Successfully restarted [%s]", name));
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public void stop(String name) {
        checkInvariants();

        final ReentrantLock lock = getDeploymentService().getLock();

        try {
            // If we're already deploying/undeploying, then barf.
            if (!lock.tryLock(0, TimeUnit.SECONDS)) {
                throw new RuntimeException("Another deployment operation is in progress");
            } else {
                final Application application = getDeploymentService().findApplication(name);

                if (application == null) {
                    final String message = String.format("Cannot find application [%s]", name);

                    if (logger.isWarnEnabled()) {
                        logger.warn(message);
                    }

                    throw new IllegalArgumentException(message);
                } else {
                    // Unlike start and restart, stop runs with the caller's context class loader
                    // unchanged.
                    application.stop();
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info(String.format("Successfully stopped [%s]", name));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    public MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    public void setMBeanServer(MBeanServer mBeanServer) {
        this.mBeanServer = mBeanServer;
    }

    /**
     * Called before any lock is taken, so in embedded mode nothing is touched.
     */
    protected void checkInvariants() throws IllegalStateException {
        if (isEmbedded() == true) {
            throw new IllegalStateException("Mule is running embedded, deployment service doesn't make sense in this context.");
        }
    }

    /**
     * Writes the stream to working directory/mmc-support/work/name.zip, overwriting a file of the
     * same name. A name that resolves outside the work folder, such as "../../x", is rejected with
     * IOException before anything is written.
     */
    protected File copy(String name, InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new NullPointerException("null stream");
        }

        File tempFolder = getTempApplicationFolder();
        File file = new File(tempFolder, name + DEFAULT_MULE_APPLICATION_EXTENSION);
        if (!isInside(tempFolder, file)) {
            throw new IOException(String.format("Invalid application name [%s]", name));
        }
        // FileUtils.openOutputStream creates missing parent folders, so the work folder need not
        // exist beforehand.
        BufferedOutputStream outputStream = new BufferedOutputStream(FileUtils.openOutputStream(file));
        try {
            IOUtils.copyLarge(inputStream, outputStream);
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

        return file;
    }

    protected final File getTempApplicationFolder() {
        return new File(getAgentContext().getConfiguration().getWorkingDirectory(), "mmc-support/work");
    }

    /**
     * Canonical paths resolve "..". The trailing separator keeps siblings out: with base /a/work,
     * /a/work/app.zip is inside but /a/workx/app.zip is not.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Callbacks receive the application's artifact name, both for the initial announcements and
     * for later deployment events.
     */
    public static interface ApplicationListener {
        void onApplicationAdded(String name);

        void onApplicationRemoved(String name);
    }
}

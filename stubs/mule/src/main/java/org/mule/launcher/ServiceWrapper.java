/* Stand-in for the Tanuki service wrapper (a host program that starts Mule's JVM, not rebuilt): its MBean only. */
package org.mule.launcher;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.tanukisoftware.wrapper.jmx.WrapperManagerMBean;

/**
 * The service wrapper a standalone runtime runs under, as its MBean
 * {@value #OBJECT_NAME} shows it: it stops the runtime and ends the process, or
 * stops the runtime and starts it again in the same Mule home after the restart delay
 * ({@code wrapper.restart.delay}, seconds). The wrapper waits 5 s before a new JVM, which
 * then takes its time to boot Mule; the stand-in starts at once, so its delay is 15 s
 * unless set, as long as a console's heartbeat (10 s) needs to see the server down.
 * The wrapper runs in the runtime's own process here: the process is both the wrapper's and the JVM's.
 */
public class ServiceWrapper implements WrapperManagerMBean
{
    public static final String OBJECT_NAME = "org.tanukisoftware.wrapper:type=WrapperManager";

    private final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
    private final MuleRuntimeLauncher runtime;
    // the runtime's class loader, not the one of the caller's thread (a web application's, stopped with the runtime)
    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    private volatile int jvmId;
    private volatile boolean stopping;

    public ServiceWrapper(MuleRuntimeLauncher runtime)
    {
        this.runtime = runtime;
    }

    /**
     * Registers the MBean for a newly started runtime (the wrapper's next JVM).
     */
    void register() throws JMException
    {
        unregister();
        jvmId++;
        mBeanServer.registerMBean(new StandardMBean(this, WrapperManagerMBean.class), ObjectName.getInstance(OBJECT_NAME));
    }

    void unregister() throws JMException
    {
        ObjectName name = ObjectName.getInstance(OBJECT_NAME);
        if (mBeanServer.isRegistered(name))
        {
            mBeanServer.unregisterMBean(name);
        }
    }

    /**
     * Stops the runtime and ends the process with the exit code, once the caller has had its answer.
     */
    @Override
    public void stop(final int exitCode)
    {
        stopping = true;
        start(new Thread("wrapper-stop")
        {
            @Override
            public void run()
            {
                runtime.stop();
                System.exit(exitCode);
            }
        });
    }

    /**
     * Stops the runtime and starts it again after the restart delay, once the caller has had its answer.
     */
    @Override
    public void restart()
    {
        start(new Thread("wrapper-restart")
        {
            @Override
            public void run()
            {
                try
                {
                    runtime.stop();
                    Thread.sleep(Long.getLong("wrapper.restart.delay", 15) * 1000);
                    runtime.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void start(Thread thread)
    {
        thread.setContextClassLoader(classLoader);
        thread.start();
    }

    /**
     * The version of the wrapper's Java part on the class path.
     */
    @Override
    public String getVersion()
    {
        return WrapperManagerMBean.class.getPackage().getImplementationVersion();
    }

    /**
     * Unknown: this stand-in is no build of the wrapper.
     */
    @Override
    public String getBuildTime()
    {
        return null;
    }

    /**
     * The number of the runtime's start in this process: 1, then one more at each restart.
     */
    @Override
    public int getJVMId()
    {
        return jvmId;
    }

    /**
     * There is no console window to name.
     */
    @Override
    public void setConsoleTitle(String title)
    {
    }

    @Override
    public int getWrapperPID()
    {
        return getJavaPID();
    }

    @Override
    public int getJavaPID()
    {
        return (int) ProcessHandle.current().pid();
    }

    @Override
    public void requestThreadDump()
    {
        // The wrapper has the JVM write its own dump, as CTRL-BREAK or CTRL-\ in the console
        // would. This stub prints only each thread and its stack frames to standard output.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            System.out.println(thread);
            for (StackTraceElement element : thread.getStackTrace())
            {
                System.out.println("\tat " + element);
            }
        }
    }

    /**
     * No native wrapper process controls this one.
     */
    @Override
    public boolean isControlledByNativeWrapper()
    {
        return false;
    }

    @Override
    public boolean isLaunchedAsService()
    {
        return false;
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Boolean.getBoolean("wrapper.debug");
    }

    @Override
    public boolean getHasShutdownHookBeenTriggered()
    {
        // This is true as soon as stop has been called. The wrapper reports whether the JVM's
        // shutdown hook has actually been triggered.
        return stopping;
    }
}

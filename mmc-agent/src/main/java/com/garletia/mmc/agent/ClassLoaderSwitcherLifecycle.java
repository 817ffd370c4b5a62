/*
 * Wraps another Lifecycle so that each of its four phase calls runs with a given class loader as
 * the current thread's context class loader. Each method saves the thread's current loader,
 * installs the configured one, delegates, and restores the saved loader in a finally block. The
 * caller therefore gets its own loader back even when the delegate throws.
 */
package com.garletia.mmc.agent;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;

class ClassLoaderSwitcherLifecycle implements Lifecycle
{
    /**
     * Fixed at construction; it is the loader used for every phase call.
     */
    private final ClassLoader classLoaderToUse;
    private final Lifecycle delegate;

    public ClassLoaderSwitcherLifecycle(Lifecycle delegate, ClassLoader classLoaderToUse)
    {
        this.delegate = delegate;
        this.classLoaderToUse = classLoaderToUse;
    }

    public void initialise() throws InitialisationException
    {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(classLoaderToUse);
            delegate.initialise();
        }
        finally
        {
            // Restoring the loader in finally means a failed initialise cannot leave the thread
            // bound to the wrapped object's loader for later work.
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    @Override
    public void start() throws MuleException
    {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(classLoaderToUse);
            delegate.start();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    @Override
    public void stop() throws MuleException
    {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(classLoaderToUse);
            delegate.stop();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }

    @Override
    public void dispose()
    {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            Thread.currentThread().setContextClassLoader(classLoaderToUse);
            delegate.dispose();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
    }
}

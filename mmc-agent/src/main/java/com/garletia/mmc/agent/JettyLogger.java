/*
 * Implements Jetty's logger interface with empty methods, so every message Jetty sends to it is
 * dropped at every level. MmcBootstrapper installs it as Jetty's global logger.
 */
package com.garletia.mmc.agent;

import org.eclipse.jetty.util.log.Logger;

/**
 * Jetty logger that discards all output.
 */
public class JettyLogger implements org.eclipse.jetty.util.log.Logger
{

    @Override
    public boolean isDebugEnabled()
    {
        // Callers that check this flag before logging skip their debug work altogether.
        return false;
    }

    @Override
    public void setDebugEnabled(boolean enabled)
    {
    }

    @Override
    public void info(String msg, Object... args)
    {
    }

    @Override
    public void info(String msg, Throwable thrown)
    {
    }

    @Override
    public void info(Throwable thrown)
    {
    }

    @Override
    public void debug(String msg, Throwable th)
    {
    }

    @Override
    public void debug(String msg, Object... args)
    {
    }

    @Override
    public void debug(Throwable thrown)
    {
    }

    @Override
    public void debug(String msg, long value)
    {
    }

    @Override
    public void warn(String msg, Throwable th)
    {
    }

    @Override
    public void warn(String msg, Object... args)
    {
    }

    @Override
    public void warn(Throwable thrown)
    {
    }

    @Override
    public void ignore(Throwable ignored)
    {
    }

    @Override
    public String getName()
    {
        // Every logger returned by getLogger reports this same name.
        return "JettyLogger";
    }

    @Override
    public org.eclipse.jetty.util.log.Logger getLogger(String name)
    {
        // Every named logger request returns this one instance, so all Jetty components share the
        // silent logger.
        return this;
    }

}

/*
 * Exposes a CoreAgent as a Mule agent named "mmc-support" unless a subclass passes another name.
 * It forwards the Mule context and each lifecycle call straight to that CoreAgent, and reports the
 * agent's host and port in its description.
 */
package com.garletia.mmc.agent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.AbstractAgent;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;

public class MuleManagementConsoleAgent extends AbstractAgent
{
    protected final Log logger = LogFactory.getLog(getClass());
    private static final String NAME = "mmc-support";

    private CoreAgent coreAgent = new CoreAgent();

    public MuleManagementConsoleAgent()
    {
        super(NAME);
    }

    protected MuleManagementConsoleAgent(String name)
    {
        super(name);
    }

    @Override
    public String getDescription()
    {
        return String.format("Mule Runtime Enterprise Support (%s:%s)", getHost(), getPort());
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        super.setMuleContext(context);
        // CoreAgent.initialise reads its configuration from this context, so the context must be
        // set before initialise.
        this.coreAgent.setMuleContext(context);
    }


    @Override
    public void initialise() throws InitialisationException
    {
        // Does not call the superclass's initialise; all the work happens in the CoreAgent.
        this.coreAgent.initialise();
    }

    @Override
    public void stop() throws MuleException
    {
        this.coreAgent.stop();
    }

    @Override
    public void start() throws MuleException
    {
        this.coreAgent.start();
    }

    @Override
    public void dispose()
    {
        this.coreAgent.dispose();
    }

    public String getHost()
    {
        return this.coreAgent.getHost();
    }

    public int getPort()
    {
        return this.coreAgent.getPort();
    }
}

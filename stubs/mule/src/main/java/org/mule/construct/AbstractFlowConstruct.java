/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.construct;

import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.lifecycle.LifecycleCallback;
import org.mule.api.lifecycle.LifecycleState;
import org.mule.lifecycle.SimpleLifecycleManager;
import org.mule.management.stats.FlowConstructStatistics;

/**
 * A named flow construct with a lifecycle and statistics.
 */
public abstract class AbstractFlowConstruct implements FlowConstruct, Lifecycle
{
    private final String name;
    private final SimpleLifecycleManager<FlowConstruct> lifecycleManager;
    private final FlowConstructStatistics statistics;

    protected AbstractFlowConstruct(String name)
    {
        this.name = name;
        this.lifecycleManager = new SimpleLifecycleManager<FlowConstruct>(name, this);
        this.statistics = new FlowConstructStatistics(name);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public LifecycleState getLifecycleState()
    {
        return lifecycleManager.getState();
    }

    @Override
    public FlowConstructStatistics getStatistics()
    {
        return statistics;
    }

    /**
     * Each lifecycle phase only changes the recorded state in this stub, because this callback
     * does nothing. Mule's flow constructs also start and stop their message source and processors
     * on these transitions.
     */
    private static final LifecycleCallback<FlowConstruct> NOTHING = new LifecycleCallback<FlowConstruct>()
    {
        @Override
        public void onTransition(String phaseName, FlowConstruct object)
        {
        }
    };

    @Override
    public void initialise() throws InitialisationException
    {
        try
        {
            lifecycleManager.fireInitialisePhase(NOTHING);
        }
        catch (MuleException e)
        {
            throw new InitialisationException(e, this);
        }
    }

    @Override
    public void start() throws MuleException
    {
        if (lifecycleManager.isDirectTransition("start"))
        {
            lifecycleManager.fireStartPhase(NOTHING);
        }
    }

    @Override
    public void stop() throws MuleException
    {
        if (lifecycleManager.isDirectTransition("stop"))
        {
            lifecycleManager.fireStopPhase(NOTHING);
        }
    }

    @Override
    public void dispose()
    {
        try
        {
            lifecycleManager.fireDisposePhase(NOTHING);
        }
        catch (MuleException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{" + name + "}";
    }
}

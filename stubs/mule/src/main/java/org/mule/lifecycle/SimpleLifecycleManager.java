/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.lifecycle;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.LifecycleCallback;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.lifecycle.LifecycleState;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

/**
 * Keeps the phase of one object and lets it move only along the lifecycle:
 * initialise, then start and stop (repeatedly), then dispose.
 */
public class SimpleLifecycleManager<O> implements LifecycleManager
{
    private final String lifecycleManagerId;
    private final O object;
    private volatile String currentPhase = NOT_IN_LIFECYCLE_PHASE;
    private volatile boolean stopping;

    public SimpleLifecycleManager(String id, O object)
    {
        this.lifecycleManagerId = id;
        this.object = object;
    }

    @Override
    public String getCurrentPhase()
    {
        return currentPhase;
    }

    @Override
    public boolean isDirectTransition(String phase)
    {
        String current = currentPhase;
        if (Initialisable.PHASE_NAME.equals(phase))
        {
            return NOT_IN_LIFECYCLE_PHASE.equals(current);
        }
        if (Startable.PHASE_NAME.equals(phase))
        {
            return Initialisable.PHASE_NAME.equals(current) || Stoppable.PHASE_NAME.equals(current);
        }
        if (Stoppable.PHASE_NAME.equals(phase))
        {
            return Startable.PHASE_NAME.equals(current);
        }
        if (Disposable.PHASE_NAME.equals(phase))
        {
            return !Disposable.PHASE_NAME.equals(current);
        }
        return false;
    }

    public void fireInitialisePhase(LifecycleCallback<O> callback) throws MuleException
    {
        fire(Initialisable.PHASE_NAME, callback);
    }

    public void fireStartPhase(LifecycleCallback<O> callback) throws MuleException
    {
        fire(Startable.PHASE_NAME, callback);
    }

    public void fireStopPhase(LifecycleCallback<O> callback) throws MuleException
    {
        stopping = true;
        try
        {
            fire(Stoppable.PHASE_NAME, callback);
        }
        finally
        {
            stopping = false;
        }
    }

    public void fireDisposePhase(LifecycleCallback<O> callback) throws MuleException
    {
        fire(Disposable.PHASE_NAME, callback);
    }

    protected void fire(String phase, LifecycleCallback<O> callback) throws MuleException
    {
        if (!isDirectTransition(phase))
        {
            throw new IllegalStateException(String.format("%s cannot go from phase '%s' to phase '%s'",
                lifecycleManagerId, currentPhase, phase));
        }
        callback.onTransition(phase, object);
        currentPhase = phase;
    }

    @Override
    public LifecycleState getState()
    {
        return new LifecycleState()
        {
            @Override
            public boolean isInitialised()
            {
                return Initialisable.PHASE_NAME.equals(currentPhase);
            }

            @Override
            public boolean isStarted()
            {
                return Startable.PHASE_NAME.equals(currentPhase);
            }

            @Override
            public boolean isStopping()
            {
                return stopping;
            }

            @Override
            public boolean isStopped()
            {
                return Stoppable.PHASE_NAME.equals(currentPhase);
            }

            @Override
            public boolean isDisposed()
            {
                return Disposable.PHASE_NAME.equals(currentPhase);
            }
        };
    }
}

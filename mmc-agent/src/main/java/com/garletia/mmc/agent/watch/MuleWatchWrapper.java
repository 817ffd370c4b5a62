package com.garletia.mmc.agent.watch;

import com.garletia.common.agent.sla.MuleSLA;
import com.garletia.common.agent.watch.Watch;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Holds a watch in the registry of a Mule context: registered there, the watch
 * gets the context (when it wants it) and is initialised.
 */
public class MuleWatchWrapper implements MuleContextAware, Initialisable {

    private final Watch<MuleSLA> watch;

    public MuleWatchWrapper(Watch<MuleSLA> watch) {
        this.watch = watch;
    }

    public Watch<MuleSLA> getWatch() {
        return watch;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        // Only watches that are MuleContextAware receive the context; for others the call does
        // nothing.
        if (watch instanceof MuleContextAware) {
            ((MuleContextAware) watch).setMuleContext(context);
        }
    }

    @Override
    public void initialise() throws InitialisationException {
        try {
            watch.initialise();
        } catch (InitialisationException e) {
            // Rethrown unchanged so it is not wrapped twice. Any other exception becomes an
            // InitialisationException naming this wrapper.
            throw e;
        } catch (Exception e) {
            throw new InitialisationException(e, this);
        }
    }
}

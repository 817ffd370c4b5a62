package com.garletia.mmc.agent.watch;

import com.garletia.common.agent.sla.SLA;
import com.garletia.common.agent.watch.PeriodicWatch;
import com.garletia.common.agent.watch.PeriodicWatchScheduler;

import org.mule.api.MuleContext;
import org.mule.util.concurrent.ThreadNameHelper;

/**
 * Runs the checks of a periodic watch with the class loader of the Mule context
 * the watch belongs to, on a thread named after that context.
 */
public class MuleWatchScheduler extends PeriodicWatchScheduler {

    private final MuleContext context;

    public MuleWatchScheduler(PeriodicWatch<? extends SLA> watch, MuleContext context) {
        super(watch);
        this.context = context;
    }

    @Override
    protected void check() {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // With no context the check keeps the caller's class loader. The finally block restores
        // the original loader either way.
        if (context != null) {
            Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
        }
        try {
            super.check();
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Override
    protected String getThreadName() {
        // The context prefix keeps the watch threads of different applications apart by name.
        return ThreadNameHelper.getPrefix(context) + super.getThreadName();
    }
}

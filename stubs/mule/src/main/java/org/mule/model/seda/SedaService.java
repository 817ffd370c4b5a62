/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.model.seda;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleException;
import org.mule.api.component.Component;
import org.mule.api.model.Model;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.service.Service;
import org.mule.api.source.MessageSource;
import org.mule.config.QueueProfile;
import org.mule.construct.AbstractPipeline;
import org.mule.management.stats.SedaServiceStatistics;
import org.mule.service.ServiceCompositeMessageSource;

/**
 * A service whose component is invoked from a queue: its inbound endpoints, then its component, then its
 * outbound router. While paused, it stays started but its inbound endpoints take no messages.
 */
public class SedaService extends AbstractPipeline implements Service
{
    private final Model model;
    private final Component component;
    private final QueueProfile queueProfile;
    private final SedaServiceStatistics statistics;
    private final ServiceCompositeMessageSource messageSource = new ServiceCompositeMessageSource();
    private final ServiceCompositeMessageSource asyncReplyMessageSource = new ServiceCompositeMessageSource();
    private MessageProcessor outboundMessageProcessor;
    private volatile boolean paused;

    public SedaService(String name, Model model, Component component, QueueProfile queueProfile, int componentPoolMaxSize)
    {
        super(name);
        this.model = model;
        this.component = component;
        this.queueProfile = queueProfile;
        this.statistics = new SedaServiceStatistics(name, componentPoolMaxSize);
    }

    @Override
    public Model getModel()
    {
        return model;
    }

    @Override
    public Component getComponent()
    {
        return component;
    }

    public QueueProfile getQueueProfile()
    {
        return queueProfile;
    }

    @Override
    public SedaServiceStatistics getStatistics()
    {
        return statistics;
    }

    @Override
    public MessageSource getMessageSource()
    {
        return messageSource;
    }

    /**
     * Adds an inbound endpoint: a service has several.
     */
    @Override
    public void setMessageSource(MessageSource source)
    {
        messageSource.addSource(source);
    }

    /**
     * The component, then the outbound router.
     */
    @Override
    public List<MessageProcessor> getMessageProcessors()
    {
        List<MessageProcessor> processors = new ArrayList<MessageProcessor>();
        processors.add(component);
        if (outboundMessageProcessor != null)
        {
            processors.add(outboundMessageProcessor);
        }
        return processors;
    }

    @Override
    public MessageProcessor getOutboundMessageProcessor()
    {
        return outboundMessageProcessor;
    }

    public void setOutboundMessageProcessor(MessageProcessor outboundMessageProcessor)
    {
        this.outboundMessageProcessor = outboundMessageProcessor;
    }

    @Override
    public ServiceCompositeMessageSource getAsyncReplyMessageSource()
    {
        return asyncReplyMessageSource;
    }

    @Override
    public boolean isPaused()
    {
        return paused;
    }

    @Override
    public void pause() throws MuleException
    {
        if (!getLifecycleState().isStarted())
        {
            throw new IllegalStateException(getName() + " is not started");
        }
        paused = true;
    }

    @Override
    public void resume() throws MuleException
    {
        paused = false;
    }

    @Override
    public void stop() throws MuleException
    {
        paused = false;
        super.stop();
    }
}

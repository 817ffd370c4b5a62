/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;

import com.garletia.mule.tracking.event.EventMessageProcessor;
import com.garletia.mule.tracking.event.EventNotification;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.MatchableMessageProcessor;
import org.mule.api.routing.OutboundRouterCollection;
import org.mule.api.service.Service;
import org.mule.api.transport.MessageReceiver;
import org.mule.construct.AbstractPipeline;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.ExceptionNotification;
import org.mule.context.notification.MessageProcessorNotification;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.management.stats.FlowConstructStatistics;
import org.mule.management.stats.ServiceStatistics;

/**
 * Receives the messages of one inbound endpoint and runs each through the flow while
 * the flow is started: the endpoint and every message processor announce it to the
 * context's notification listeners, and the flow's and the application's statistics
 * count it (received, processed and processing time, or an execution error).
 * A business event step ({@link EventMessageProcessor}) fires its {@link EventNotification}.
 * A polling receiver makes its own messages, every period, while it is connected.
 * A service (a flow construct that pauses) takes no messages while paused; it runs them through its component
 * and its outbound routers, and its statistics also count the inbound router, the component's executions and
 * what the routers sent.
 */
public class ExampleReceiver implements MessageReceiver
{
    private final ExampleConnector connector;
    private final AbstractPipeline flow;
    private final ExampleInboundEndpoint endpoint;
    private final long periodMillis;
    private final LongFunction<Object> payloads;
    private final AtomicLong polls = new AtomicLong();
    private volatile boolean connected;
    private ScheduledFuture<?> polling;

    public ExampleReceiver(ExampleConnector connector, AbstractPipeline flow, ExampleInboundEndpoint endpoint, long periodMillis,
                           LongFunction<Object> payloads)
    {
        this.connector = connector;
        this.flow = flow;
        this.endpoint = endpoint;
        this.periodMillis = periodMillis;
        this.payloads = payloads;
    }

    @Override
    public ExampleInboundEndpoint getEndpoint()
    {
        return endpoint;
    }

    public AbstractPipeline getFlow()
    {
        return flow;
    }

    /**
     * True while the flow is started and not paused.
     */
    public boolean isAccepting()
    {
        return flow.getLifecycleState().isStarted() && !(flow instanceof Service && ((Service) flow).isPaused());
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void connect()
    {
        connected = true;
    }

    @Override
    public void disconnect()
    {
        connected = false;
    }

    @Override
    public synchronized void start()
    {
        if (periodMillis > 0 && polling == null)
        {
            polling = connector.getExecutor().scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    if (connected && isAccepting())
                    {
                        deliver(new DefaultMuleMessage(payloads.apply(polls.incrementAndGet())));
                    }
                }
            }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stop()
    {
        if (polling != null)
        {
            polling.cancel(false);
            polling = null;
        }
    }

    /**
     * Runs the message through the flow.
     */
    public void deliver(MuleMessage message)
    {
        MuleContext muleContext = connector.getMuleContext();
        ServerNotificationManager notifications = muleContext.getNotificationManager();
        FlowConstructStatistics flowStatistics = flow.getStatistics();
        FlowConstructStatistics applicationStatistics = muleContext.getStatistics().getApplicationStatistics();
        boolean sync = endpoint.getExchangePattern().hasResponse();
        for (FlowConstructStatistics statistics : new FlowConstructStatistics[] {flowStatistics, applicationStatistics})
        {
            if (statistics.isEnabled())
            {
                if (sync)
                {
                    statistics.incReceivedEventSync();
                }
                else
                {
                    statistics.incReceivedEventAsync();
                }
            }
        }
        if (flowStatistics instanceof ServiceStatistics)
        {
            ((ServiceStatistics) flowStatistics).getInboundRouterStat().incrementReceived();
            ((ServiceStatistics) flowStatistics).getInboundRouterStat().incrementRouted();
        }
        notifications.fireNotification(new EndpointMessageNotification(message, endpoint, flow, EndpointMessageNotification.MESSAGE_RECEIVED));

        long start = System.currentTimeMillis();
        MuleEvent event = new ExampleEvent(message, flow);
        try
        {
            for (MessageProcessor processor : flow.getMessageProcessors())
            {
                notifications.fireNotification(new MessageProcessorNotification(event, processor, MessageProcessorNotification.MESSAGE_PROCESSOR_PRE_INVOKE));
                if (processor instanceof ExampleComponent && flowStatistics instanceof ServiceStatistics)
                {
                    long componentStart = System.currentTimeMillis();
                    event = ((ExampleProcessor) processor).process(event);
                    ((ServiceStatistics) flowStatistics).addExecutionTime(System.currentTimeMillis() - componentStart);
                }
                else if (processor instanceof ExampleProcessor)
                {
                    event = ((ExampleProcessor) processor).process(event);
                }
                else if (processor instanceof OutboundRouterCollection)
                {
                    for (MatchableMessageProcessor router : ((OutboundRouterCollection) processor).getRoutes())
                    {
                        if (router instanceof ExampleProcessor)
                        {
                            event = ((ExampleProcessor) router).process(event);
                        }
                    }
                }
                else if (processor instanceof EventMessageProcessor)
                {
                    // a business event step announces its event, with its meta data, to the context's listeners
                    EventMessageProcessor business = (EventMessageProcessor) processor;
                    notifications.fireNotification(new EventNotification(event, processor, business.getName(), business.getMetaDatas(), null));
                }
                notifications.fireNotification(new MessageProcessorNotification(event, processor, MessageProcessorNotification.MESSAGE_PROCESSOR_POST_INVOKE));
            }
        }
        catch (Exception e)
        {
            for (FlowConstructStatistics statistics : new FlowConstructStatistics[] {flowStatistics, applicationStatistics})
            {
                if (statistics.isEnabled())
                {
                    statistics.incExecutionError();
                }
            }
            notifications.fireNotification(new ExceptionNotification(e));
            return;
        }
        long time = System.currentTimeMillis() - start;
        for (FlowConstructStatistics statistics : new FlowConstructStatistics[] {flowStatistics, applicationStatistics})
        {
            if (statistics.isEnabled())
            {
                statistics.addCompleteFlowExecutionTime(time);
            }
        }
    }
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongFunction;

import org.mule.MessageExchangePattern;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.AbstractPipeline;
import org.mule.transport.AbstractConnector;

import com.garletia.mule.config.pool.MonitoredThreadPoolExecutor;

/**
 * A connector of the example application. Its inbound endpoints either poll (make a
 * message every period) or listen on their address for what the connector's
 * outbound endpoints send there. Its receivers run while the connector is started.
 */
public class ExampleConnector extends AbstractConnector implements Startable, Stoppable, Disposable
{
    private final String protocol;
    private final MuleContext muleContext;
    private final List<ExampleReceiver> receivers = new CopyOnWriteArrayList<ExampleReceiver>();
    private final Map<String, ExampleReceiver> listeners = new ConcurrentHashMap<String, ExampleReceiver>();
    private final ScheduledExecutorService executor;
    private final MonitoredThreadPoolExecutor dispatcher;

    public ExampleConnector(String name, String protocol, MuleContext muleContext)
    {
        super(name);
        this.protocol = protocol;
        this.muleContext = muleContext;
        final AtomicInteger threads = new AtomicInteger();
        final String threadPrefix = muleContext.getConfiguration().getId() + "." + name + ".";
        this.executor = Executors.newScheduledThreadPool(2, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, threadPrefix + threads.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // hands sent messages to the listening receivers: a pool the agent lists and resizes, named as Mule names an
        // application's pools ("[app].connector.dispatcher")
        this.dispatcher = new MonitoredThreadPoolExecutor("[" + muleContext.getConfiguration().getId() + "]." + name
                + ".dispatcher", new ExampleThreadingProfile(4, 2, 0, 60000));
    }

    @Override
    public String getProtocol()
    {
        return protocol;
    }

    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    ScheduledExecutorService getExecutor()
    {
        return executor;
    }

    public MonitoredThreadPoolExecutor getDispatcher()
    {
        return dispatcher;
    }

    /**
     * An inbound endpoint of the flow that makes a message every {@code periodMillis}, its payload made from the
     * message's number (1, 2...).
     */
    public ExampleInboundEndpoint poll(AbstractPipeline flow, String name, String address, long periodMillis, LongFunction<Object> payloads)
    {
        return inbound(flow, new ExampleInboundEndpoint(name, address, this, MessageExchangePattern.ONE_WAY), periodMillis, payloads)
            .getEndpoint();
    }

    /**
     * An inbound endpoint of the flow that receives what the connector's outbound endpoints send to its address.
     */
    public ExampleInboundEndpoint listen(AbstractPipeline flow, String name, String address)
    {
        ExampleReceiver receiver = inbound(flow, new ExampleInboundEndpoint(name, address, this, MessageExchangePattern.ONE_WAY), 0, null);
        listeners.put(address, receiver);
        return receiver.getEndpoint();
    }

    private ExampleReceiver inbound(AbstractPipeline flow, ExampleInboundEndpoint endpoint, long periodMillis, LongFunction<Object> payloads)
    {
        ExampleReceiver receiver = new ExampleReceiver(this, flow, endpoint, periodMillis, payloads);
        registerReceiver(flow, endpoint, receiver);
        receivers.add(receiver);
        flow.setMessageSource(endpoint);
        return receiver;
    }

    public ExampleOutboundEndpoint outbound(String name, String address)
    {
        return new ExampleOutboundEndpoint(name, address, this);
    }

    /**
     * Hands the message to the receiver listening on the address, on another thread.
     */
    void dispatch(String address, final MuleMessage message) throws MuleException
    {
        final ExampleReceiver receiver = listeners.get(address);
        if (receiver == null || !receiver.isConnected() || !receiver.isAccepting())
        {
            throw new MessagingException(MessageFactory.createStaticMessage("Nothing receives on " + address), null);
        }
        dispatcher.execute(new Runnable()
        {
            @Override
            public void run()
            {
                receiver.deliver(message);
            }
        });
    }

    @Override
    public void start() throws MuleException
    {
        for (ExampleReceiver receiver : receivers)
        {
            if (!receiver.isConnected())
            {
                receiver.connect();
                receiver.start();
            }
        }
    }

    @Override
    public void stop() throws MuleException
    {
        for (ExampleReceiver receiver : receivers)
        {
            receiver.stop();
            receiver.disconnect();
        }
    }

    @Override
    public void dispose()
    {
        executor.shutdownNow();
        dispatcher.shutdownNow();
    }
}

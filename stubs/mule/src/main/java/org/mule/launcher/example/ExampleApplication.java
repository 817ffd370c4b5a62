/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.LongFunction;
import java.util.function.UnaryOperator;

import com.garletia.mule.tracking.event.EventMessageProcessor;
import com.garletia.mule.tracking.event.EventNotification;
import com.garletia.mule.tracking.event.EventNotificationListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.model.Model;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.MuleRegistry;
import org.mule.config.QueueProfile;
import org.mule.construct.Flow;
import org.mule.launcher.RuntimeApplication;
import org.mule.model.seda.SedaService;
import org.mule.module.launcher.descriptor.ApplicationDescriptor;
import org.mule.routing.outbound.DefaultOutboundRouterCollection;

/**
 * The example application the stand-in runtime deploys, three flows and a service:
 * <ul>
 * <li>{@code orders}: polls {@code poll://orders} every second, makes an order of the
 * message number, upper-cases it, raises the business event {@code order-placed} and sends it to
 * {@code vm://audit};</li>
 * <li>{@code audit}: receives on {@code vm://audit}, stamps the order and logs it;</li>
 * <li>{@code inventory}: polls {@code poll://inventory} every 1.5 seconds and checks the
 * stock, which is out for every fourth message (an execution error), then reserves it and raises the
 * business event {@code stock-reserved}.</li>
 * <li>{@code billing}, a service of the model {@code main} (it pauses, and has routers): polls {@code poll://billing}
 * every second, its component makes an invoice of the message number and its outbound router (pass-through) sends
 * it to {@code vm://audit}.</li>
 * </ul>
 * The vm connector hands messages to {@code audit} on its thread pool {@code [example].vmConnector.dispatcher}.
 */
public final class ExampleApplication
{
    public static final String NAME = "example";

    private static final Log LOGGER = LogFactory.getLog(ExampleApplication.class);

    private ExampleApplication()
    {
    }

    public static RuntimeApplication create()
    {
        ApplicationDescriptor descriptor = new ApplicationDescriptor();
        descriptor.setEncoding("UTF-8");
        descriptor.setDomain("default");
        descriptor.setConfigResources(new String[] {ExampleApplication.class.getName()});
        return new RuntimeApplication(NAME, descriptor, new Callable<MuleContext>()
        {
            @Override
            public MuleContext call() throws Exception
            {
                return build();
            }
        });
    }

    /**
     * A configured context of the application, not yet initialised.
     */
    public static MuleContext build() throws Exception
    {
        MuleContext context = RuntimeApplication.newContext(NAME);

        ExampleConnector poll = new ExampleConnector("pollConnector", "poll", context);
        ExampleConnector vm = new ExampleConnector("vmConnector", "vm", context);

        // business events, as the tracking module of Mule EE raises them (<tracking:custom-event>): their steps are
        // registered objects of the application, their listeners get EventNotifications
        context.getNotificationManager().addInterfaceToType(EventNotificationListener.class, EventNotification.class);
        EventMessageProcessor orderPlaced = new EventMessageProcessor("order-placed", metaData("channel", "poll", "queue", "vm://audit"));
        EventMessageProcessor stockReserved = new EventMessageProcessor("stock-reserved", metaData("warehouse", "main"));

        Flow orders = new Flow("orders");
        poll.poll(orders, "orderTicker", "poll://orders", 1000, new LongFunction<Object>()
        {
            @Override
            public Object apply(long number)
            {
                return "order #" + number + ": " + (number % 5 + 1) + " widgets";
            }
        });
        orders.setMessageProcessors(processors(
            new Transform("to-upper-case", new UnaryOperator<Object>()
            {
                @Override
                public Object apply(Object payload)
                {
                    return payload.toString().toUpperCase();
                }
            }),
            orderPlaced,
            vm.outbound("toAudit", "vm://audit")));

        Flow audit = new Flow("audit");
        vm.listen(audit, "auditQueue", "vm://audit");
        audit.setMessageProcessors(processors(
            new Transform("stamp", new UnaryOperator<Object>()
            {
                @Override
                public Object apply(Object payload)
                {
                    return payload + " (audited " + System.currentTimeMillis() + ")";
                }
            }),
            new Transform("logger", new UnaryOperator<Object>()
            {
                @Override
                public Object apply(Object payload)
                {
                    LOGGER.debug(payload);
                    return payload;
                }
            })));

        Flow inventory = new Flow("inventory");
        poll.poll(inventory, "stockTicker", "poll://inventory", 1500, new LongFunction<Object>()
        {
            @Override
            public Object apply(long number)
            {
                return Long.valueOf(number);
            }
        });
        inventory.setMessageProcessors(processors(
            new Transform("check-stock", new UnaryOperator<Object>()
            {
                @Override
                public Object apply(Object payload)
                {
                    if (((Long) payload).longValue() % 4 == 0)
                    {
                        throw new IllegalStateException("Item " + payload + " is out of stock");
                    }
                    return payload;
                }
            }),
            new Transform("reserve", new UnaryOperator<Object>()
            {
                @Override
                public Object apply(Object payload)
                {
                    return "item " + payload + " reserved";
                }
            }),
            stockReserved));

        Model model = new Model()
        {
            @Override
            public String getName()
            {
                return "main";
            }
        };
        SedaService billing = new SedaService("billing", model, new ExampleComponent("invoice", new UnaryOperator<Object>()
        {
            @Override
            public Object apply(Object payload)
            {
                return "invoice #" + payload;
            }
        }), new QueueProfile(16), 4);
        poll.poll(billing, "billingTicker", "poll://billing", 1000, new LongFunction<Object>()
        {
            @Override
            public Object apply(long number)
            {
                return Long.valueOf(number);
            }
        });
        PassThroughRouter toAudit = new PassThroughRouter();
        toAudit.addRoute(vm.outbound("invoicesToAudit", "vm://audit"));
        DefaultOutboundRouterCollection outbound = new DefaultOutboundRouterCollection();
        outbound.addRoute(toAudit);
        billing.setOutboundMessageProcessor(outbound);

        MuleRegistry registry = context.getRegistry();
        registry.registerObject(orders.getName(), orders);
        registry.registerObject(audit.getName(), audit);
        registry.registerObject(inventory.getName(), inventory);
        registry.registerObject(billing.getName(), billing);
        registry.registerObject(poll.getName(), poll);
        registry.registerObject(vm.getName(), vm);
        registry.registerObject(vm.getDispatcher().getName(), vm.getDispatcher());
        registry.registerObject("orders.order-placed", orderPlaced);
        registry.registerObject("inventory.stock-reserved", stockReserved);
        return context;
    }

    private static Map<String, String> metaData(String... keysAndValues)
    {
        Map<String, String> metaData = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            metaData.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return metaData;
    }

    private static List<MessageProcessor> processors(MessageProcessor... processors)
    {
        return new ArrayList<MessageProcessor>(Arrays.asList(processors));
    }
}

/*
 * Builds a SimpleServiceInfo DTO from a Mule SimpleService. transform casts the construct and runs
 * the inherited FlowTransformer transform on a new DTO. It then adds the service type, read by
 * reflection in getType and mapped by toDTO, and the component's class name. A construct of any
 * other class makes the cast throw ClassCastException.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.v3.dto.SimpleServiceInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.mule.api.construct.FlowConstruct;
import org.mule.construct.SimpleService;

public class SimpleServiceTransformer extends FlowTransformer
{

    public SimpleServiceTransformer(List<MessageProcessorNameExtractor> mpNameExtractors, Set<String> notTrackedMessageProcessor)
    {
        super(mpNameExtractors, notTrackedMessageProcessor);
    }

    public Class<? extends FlowConstruct> getApplicableType()
    {
        return SimpleService.class;
    }

    public SimpleServiceInfo transform(FlowConstruct flow)
    {
        SimpleService simpleService = SimpleService.class.cast(flow);
        SimpleServiceInfo simpleServiceInfo = new SimpleServiceInfo();
        transform(flow, simpleServiceInfo);
        // getType and toDTO both throw unchecked exceptions, so an unreadable or unmapped type
        // aborts the whole transform.
        simpleServiceInfo.setType(toDTO(this.getType(simpleService)));
        simpleServiceInfo.setComponentType(simpleService.getComponent().getClass().getName());
        return simpleServiceInfo;
    }

    protected final SimpleService.Type getType(SimpleService flow)
    {
        try
        {
            // getDeclaredField looks only at the runtime class itself, so a SimpleService subclass
            // without its own type field raises NoSuchFieldException, which is wrapped below.
            Field field = flow.getClass().getDeclaredField("type");
            field.setAccessible(true);
            return (SimpleService.Type)field.get(flow);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to access field type of <" + flow + ">", e);
        }
    }

    /**
     * A null type makes the switch throw NullPointerException before the default branch is
     * reached.
     */
    protected final SimpleServiceInfo.Type toDTO(SimpleService.Type type)
    {
        switch (type)
        {
            case JAX_WS:
                return SimpleServiceInfo.Type.JAX_WS;
            case JAX_RS:
                return SimpleServiceInfo.Type.JAX_RS;
            case DIRECT:
                return SimpleServiceInfo.Type.DIRECT;
            default:
                throw new IllegalArgumentException("Unknown type <" + type + ">");
        }
    }
}

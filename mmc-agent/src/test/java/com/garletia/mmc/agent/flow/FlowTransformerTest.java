/*
 * Checks FlowTransformer, built with two name extractors (the NamedObject one before the default
 * one) and one internal processor class name. Small processor, chain and source classes feed it.
 * Nested chains are flattened into one list with the internal processor left out, and processor
 * types come from the simple class name or the NamedObject name. A message source's type is its
 * class name in dashed form, and the class type is flow for a Flow and the lowercased class name
 * otherwise. A flow's state depends on whether it has been started.
 */
package com.garletia.mmc.agent.flow;

import static org.junit.Assert.assertEquals;

import com.garletia.mmc.agent.flow.name.DefaultMessageProcessorNameExtractor;
import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.flow.name.NamedObjectNameExtractor;
import com.garletia.mmc.agent.v3.dto.BaseFlowInfo;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.MessageProcessorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.mule.api.NamedObject;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.construct.Bridge;
import org.mule.construct.Flow;

public class FlowTransformerTest {

    static class LoggerProcessor implements MessageProcessor {
    }

    static class InternalProcessor implements MessageProcessor {
    }

    /**
     * Implements NamedObject, so its listed type is the name it returns rather than its class
     * name.
     */
    static class NamedProcessor implements MessageProcessor, NamedObject {
        public String getName() {
            return "set-payload";
        }
    }

    /**
     * Holds its processors in the order given, which Arrays.asList keeps.
     */
    static class Chain implements MessageProcessorChain {
        private final List<MessageProcessor> processors;

        Chain(MessageProcessor... processors) {
            this.processors = Arrays.asList(processors);
        }

        public List<MessageProcessor> getMessageProcessors() {
            return processors;
        }
    }

    static class TestSource implements org.mule.api.source.MessageSource {
    }

    private final List<MessageProcessorNameExtractor> extractors = Arrays.<MessageProcessorNameExtractor>asList(
        new NamedObjectNameExtractor(), new DefaultMessageProcessorNameExtractor());

    /**
     * The NamedObject extractor is listed before the default one; InternalProcessor is named by
     * its full class name.
     */
    private final FlowTransformer transformer = new FlowTransformer(extractors,
        Collections.singleton(InternalProcessor.class.getName()));

    @Test
    public void nestedChainsAreFlattenedAndInternalProcessorsHidden() {
        Flow flow = new Flow("orders");
        flow.setMessageProcessors(new ArrayList<MessageProcessor>(Arrays.<MessageProcessor>asList(
            new LoggerProcessor(), new Chain(new InternalProcessor(), new NamedProcessor()))));

        BaseFlowInfo info = transformer.transform(flow);

        List<String> types = new ArrayList<String>();
        for (MessageProcessorInfo processor : info.getMessageProcessors()) {
            types.add(processor.getType());
        }
        // The chain is listed as Chain with its contents after it: InternalProcessor is dropped
        // and NamedProcessor shows as set-payload.
        assertEquals(Arrays.asList("LoggerProcessor", "Chain", "set-payload"), types);
        assertEquals("orders", info.getName());
    }

    @Test
    public void messageSourceTypeIsItsDashedClassName() {
        Flow flow = new Flow("orders");
        flow.setMessageSource(new TestSource());
        // TestSource becomes test-source: each capital after the first starts a new dashed word,
        // and everything is lowercased.
        assertEquals("test-source", transformer.transform(flow).getMessageSource().getType());
    }

    @Test
    public void flowsAreOfTypeFlowAndOtherConstructsNamedAfterTheirClass() {
        assertEquals("flow", transformer.transform(new Flow("a")).getClassType());
        // Bridge is not a Flow, so its class name is lowercased to bridge.
        assertEquals("bridge", transformer.transform(new Bridge("b")).getClassType());
    }

    @Test
    public void startedFlowIsRunningOtherwiseStopped() throws Exception {
        Flow flow = new Flow("orders");
        // A new flow has not been started, so it is STOPPED; it is initialised before it is
        // started, following the Mule lifecycle order.
        assertEquals(FlowInfo.State.STOPPED, transformer.transform(flow).getState());
        flow.initialise();
        flow.start();
        assertEquals(FlowInfo.State.RUNNING, transformer.transform(flow).getState());
    }
}

/*
 * Maps pipeline-based flow constructs into BaseFlowInfo DTOs: common fields come from
 * AbstractFlowTransformer, followed by the pipeline name, message source type and a flat list of
 * message processor types. Processors are walked depth-first; each one is listed unless it is
 * marked internal, and the walk descends into nested chains and into intercepting processors'
 * listeners, so nesting does not appear in the output. The injected extractors name each listed
 * processor, and the internal set decides which are hidden.
 */
package com.garletia.mmc.agent.flow;

import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractor;
import com.garletia.mmc.agent.flow.name.MessageProcessorNameExtractors;
import com.garletia.mmc.agent.util.ClassHelper;
import com.garletia.mmc.agent.v3.dto.BaseFlowInfo;
import com.garletia.mmc.agent.v3.dto.FlowInfo;
import com.garletia.mmc.agent.v3.dto.MessageProcessorInfo;
import com.garletia.mmc.agent.v3.dto.MessageSourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.source.MessageSource;
import org.mule.construct.AbstractFlowConstruct;
import org.mule.construct.AbstractPipeline;
import org.mule.processor.AbstractInterceptingMessageProcessor;

public class FlowTransformer extends AbstractFlowTransformer {

    /**
     * Passed to MessageProcessorNameExtractors.extractName to produce the type of each listed
     * processor.
     */
    private final List<MessageProcessorNameExtractor> extractors;

    /**
     * Checked through MessageProcessorNameExtractors.isInternal; a matching processor is left out
     * of the list, but its children are still visited.
     */
    private final Set<String> internalMessageProcessors;

    public FlowTransformer(List<MessageProcessorNameExtractor> extractors, Set<String> internalMessageProcessors) {
        this.extractors = extractors;
        this.internalMessageProcessors = internalMessageProcessors;
    }

    @Override
    public Class<? extends FlowConstruct> getApplicableType() {
        return AbstractFlowConstruct.class;
    }

    @Override
    public BaseFlowInfo transform(FlowConstruct flowConstruct) {
        BaseFlowInfo flowInfo = new BaseFlowInfo();
        transform(flowConstruct, flowInfo);
        return flowInfo;
    }

    @Override
    public void transform(FlowConstruct flowConstruct, FlowInfo flowInfo) {
        // Both casts throw ClassCastException unless the construct is an AbstractPipeline and the
        // DTO a BaseFlowInfo.
        AbstractPipeline abstractPipeline = (AbstractPipeline) flowConstruct;
        BaseFlowInfo baseFlowInfo = ((BaseFlowInfo) flowInfo);

        super.transform(flowConstruct, baseFlowInfo);
        baseFlowInfo.setName(abstractPipeline.getName());
        // The source and processor list are optional; when null, the matching DTO field stays
        // unset.
        if (abstractPipeline.getMessageSource() != null) {
            baseFlowInfo.setMessageSource(toDTO(abstractPipeline.getMessageSource()));
        }

        if (abstractPipeline.getMessageProcessors() != null) {
            baseFlowInfo.setMessageProcessors(toDTOs(abstractPipeline.getMessageProcessors()));
        }
    }

    /**
     * All processors, nested or not, are collected into one shared list in visiting order.
     */
    protected List<MessageProcessorInfo> toDTOs(List<MessageProcessor> messageProcessors) {
        ArrayList<MessageProcessorInfo> infos = new ArrayList<MessageProcessorInfo>();
        for (MessageProcessor messageProcessor : messageProcessors) {
            toDTOs(infos, messageProcessor);
        }
        return infos;
    }

    protected final MessageSourceInfo toDTO(MessageSource messageSource) {
        MessageSourceInfo messageSourceInfo = new MessageSourceInfo();
        // The source is described only by its class name in dash form; no endpoint or other detail
        // is recorded.
        messageSourceInfo.setType(ClassHelper.camelCaseToDashBased(messageSource));
        return messageSourceInfo;
    }

    /**
     * Converts a {@link MessageProcessor} instance to a {@link MessageProcessorInfo}
     * instance. Handles the case of {@link MessageProcessorChain} instances making
     * a flatter representation of the processors and accounting for custom extractors.
     */
    protected void toDTOs(List<MessageProcessorInfo> infos, MessageProcessor processor) {
        // At some point the list of MP may contain one or more nested chains.
        // They need to be converted recursively.

        if (!MessageProcessorNameExtractors.isInternal(processor, internalMessageProcessors))
        {
            infos.add(toDTO(processor));
        }

        // Children are visited after their parent is added, giving pre-order: for processors [A,
        // X] with X an internal chain of B and C, the list is A, B, C.
        if (processor instanceof MessageProcessorChain) {
            MessageProcessorChain chain = (MessageProcessorChain) processor;
            for (MessageProcessor child : chain.getMessageProcessors()) {
                toDTOs(infos, child);
            }
        }
        else if (processor instanceof AbstractInterceptingMessageProcessor)
        {
            // An intercepting processor reaches its next processor through its listener; following
            // that link lists the rest of the linked run until a listener is null.
            MessageProcessor nextMessageProcessor = AbstractInterceptingMessageProcessor.class.cast(processor).getListener();
            if (nextMessageProcessor != null)
            {
                toDTOs(infos, nextMessageProcessor);
            }
        }
    }

    protected final MessageProcessorInfo toDTO(MessageProcessor messageProcessor) {
        MessageProcessorInfo messageProcessorInfo = new MessageProcessorInfo();
        messageProcessorInfo.setType(MessageProcessorNameExtractors.extractName(messageProcessor, this.extractors));
        return messageProcessorInfo;
    }
}

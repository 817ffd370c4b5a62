/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.construct;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;

/**
 * A flow construct made of a message source and a list of message processors.
 */
public abstract class AbstractPipeline extends AbstractFlowConstruct
{
    private MessageSource messageSource;
    private List<MessageProcessor> messageProcessors = new ArrayList<MessageProcessor>();

    protected AbstractPipeline(String name)
    {
        super(name);
    }

    public MessageSource getMessageSource()
    {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource)
    {
        this.messageSource = messageSource;
    }

    public List<MessageProcessor> getMessageProcessors()
    {
        return messageProcessors;
    }

    public void setMessageProcessors(List<MessageProcessor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }
}

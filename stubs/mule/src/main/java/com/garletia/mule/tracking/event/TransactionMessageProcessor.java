/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package com.garletia.mule.tracking.event;

import org.mule.api.processor.MessageProcessor;

/**
 * The step of a flow that gives the current message a business transaction id.
 */
public class TransactionMessageProcessor implements MessageProcessor
{
    private final String idExpression;

    public TransactionMessageProcessor(String idExpression)
    {
        this.idExpression = idExpression;
    }

    public String getIdExpression()
    {
        return idExpression;
    }
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.processor;

import java.util.List;

public interface MessageProcessorChain extends MessageProcessor
{
    List<MessageProcessor> getMessageProcessors();
}

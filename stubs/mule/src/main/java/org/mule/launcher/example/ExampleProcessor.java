/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

/**
 * A step of an example flow: it turns an event into the next one.
 */
public interface ExampleProcessor extends MessageProcessor
{
    MuleEvent process(MuleEvent event) throws Exception;
}

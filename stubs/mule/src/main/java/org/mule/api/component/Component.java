/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.component;

import org.mule.api.processor.MessageProcessor;

public interface Component extends MessageProcessor
{
}

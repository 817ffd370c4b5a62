/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.config;

import org.mule.api.MuleContext;

/**
 * Fills a Mule context with objects.
 */
public interface ConfigurationBuilder
{
    void configure(MuleContext muleContext) throws ConfigurationException;
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.endpoint;

public interface EndpointURI
{
    String getAddress();
}

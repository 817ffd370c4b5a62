/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.endpoint;

import org.mule.MessageExchangePattern;
import org.mule.api.routing.filter.Filter;
import org.mule.api.transaction.TransactionConfig;
import org.mule.api.transport.Connector;

/**
 * Where messages enter or leave a flow, through a connector.
 */
public interface ImmutableEndpoint
{
    String getName();

    String getAddress();

    EndpointURI getEndpointURI();

    Connector getConnector();

    Filter getFilter();

    MessageExchangePattern getExchangePattern();

    TransactionConfig getTransactionConfig();
}

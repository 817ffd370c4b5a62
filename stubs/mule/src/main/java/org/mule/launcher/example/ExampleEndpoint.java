/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.launcher.example;

import org.mule.MessageExchangePattern;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.routing.filter.Filter;
import org.mule.api.transaction.TransactionConfig;
import org.mule.api.transport.Connector;

/**
 * A named address of a connector.
 */
public abstract class ExampleEndpoint implements ImmutableEndpoint
{
    private final String name;
    private final String address;
    private final ExampleConnector connector;
    private final MessageExchangePattern exchangePattern;

    protected ExampleEndpoint(String name, String address, ExampleConnector connector, MessageExchangePattern exchangePattern)
    {
        this.name = name;
        this.address = address;
        this.connector = connector;
        this.exchangePattern = exchangePattern;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    @Override
    public EndpointURI getEndpointURI()
    {
        return new EndpointURI()
        {
            @Override
            public String getAddress()
            {
                return address;
            }
        };
    }

    @Override
    public Connector getConnector()
    {
        return connector;
    }

    protected ExampleConnector getExampleConnector()
    {
        return connector;
    }

    @Override
    public Filter getFilter()
    {
        return null;
    }

    @Override
    public MessageExchangePattern getExchangePattern()
    {
        return exchangePattern;
    }

    @Override
    public TransactionConfig getTransactionConfig()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{" + name + ", " + address + "}";
    }
}

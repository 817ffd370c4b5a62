/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule;

public enum MessageExchangePattern
{
    ONE_WAY(false), REQUEST_RESPONSE(true);

    private final boolean hasResponse;

    private MessageExchangePattern(boolean hasResponse)
    {
        this.hasResponse = hasResponse;
    }

    public boolean hasResponse()
    {
        return hasResponse;
    }
}

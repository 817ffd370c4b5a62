/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.config.i18n;

public final class MessageFactory
{
    private MessageFactory()
    {
    }

    public static Message createStaticMessage(String message)
    {
        return new Message(message);
    }
}

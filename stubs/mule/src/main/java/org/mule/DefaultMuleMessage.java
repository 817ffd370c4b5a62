/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.mule.api.MuleMessage;
import org.mule.api.transport.PropertyScope;
import org.mule.transport.NullPayload;

/**
 * A message: a payload, its encoding, properties by scope and ids.
 */
public class DefaultMuleMessage implements MuleMessage
{
    private final Object payload;
    private final String uniqueId = UUID.randomUUID().toString();
    private final String rootId;
    private String encoding = "UTF-8";
    private final Map<PropertyScope, Map<String, Object>> properties =
        new EnumMap<PropertyScope, Map<String, Object>>(PropertyScope.class);

    public DefaultMuleMessage(Object payload)
    {
        this.payload = payload == null ? NullPayload.getInstance() : payload;
        this.rootId = uniqueId;
    }

    /**
     * A message made from another one: it keeps the root id of the original.
     */
    public DefaultMuleMessage(Object payload, MuleMessage previous)
    {
        this.payload = payload == null ? NullPayload.getInstance() : payload;
        // Only the root id and the encoding come from the previous message; its properties are not
        // copied, unlike Mule, which carries them over to the new message.
        this.rootId = previous.getMessageRootId();
        this.encoding = previous.getEncoding();
    }

    @Override
    public Object getPayload()
    {
        return payload;
    }

    @Override
    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }

    @Override
    public String getMessageRootId()
    {
        return rootId;
    }

    @Override
    public synchronized Set<String> getPropertyNames(PropertyScope scope)
    {
        Map<String, Object> scoped = properties.get(scope);
        return scoped == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(scoped.keySet());
    }

    @Override
    public synchronized Object getProperty(String name, PropertyScope scope)
    {
        Map<String, Object> scoped = properties.get(scope);
        return scoped == null ? null : scoped.get(name);
    }

    public synchronized void setProperty(String name, Object value, PropertyScope scope)
    {
        Map<String, Object> scoped = properties.get(scope);
        if (scoped == null)
        {
            scoped = new LinkedHashMap<String, Object>();
            properties.put(scope, scoped);
        }
        scoped.put(name, value);
    }
}

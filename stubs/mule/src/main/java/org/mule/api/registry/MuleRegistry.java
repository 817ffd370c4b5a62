/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.registry;

import java.util.Collection;
import java.util.Map;

/**
 * The objects of a Mule context, by name.
 */
public interface MuleRegistry
{
    <T> T get(String key);

    <T> T lookupObject(String key);

    <T> Collection<T> lookupObjects(Class<T> type);

    <T> Map<String, T> lookupByType(Class<T> type);

    void registerObject(String key, Object value) throws RegistrationException;

    void unregisterObject(String key) throws RegistrationException;
}

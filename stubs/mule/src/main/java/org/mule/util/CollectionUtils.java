/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.util;

import java.util.Collection;

import org.apache.commons.collections.Predicate;

public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * The first element the predicate accepts, or null.
     */
    public static Object find(Collection<?> collection, Predicate predicate)
    {
        if (collection != null && predicate != null)
        {
            for (Object element : collection)
            {
                if (predicate.evaluate(element))
                {
                    return element;
                }
            }
        }
        return null;
    }
}

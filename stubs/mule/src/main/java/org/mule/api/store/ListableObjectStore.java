/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.store;

import java.io.Serializable;

/**
 * An object store that is opened before use and closed after.
 */
public interface ListableObjectStore<T extends Serializable> extends ObjectStore<T>
{
    void open() throws ObjectStoreException;

    void close() throws ObjectStoreException;
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.store;

import java.io.Serializable;

public interface ObjectStore<T extends Serializable>
{
    void store(Serializable key, T value) throws ObjectStoreException;

    T retrieve(Serializable key) throws ObjectStoreException;

    T remove(Serializable key) throws ObjectStoreException;
}

/*
 * Declares creating a Store for a given resource leaf string.
 */
package com.garletia.common.agent.storage;

import java.io.Serializable;

public interface StoreFactory<T extends Serializable> {

	Store<T> createStore(String resourceLeaf);
}

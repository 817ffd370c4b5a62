/*
 * Declares a store of serializable items with open/close, reading with or without clearing, and
 * adding.
 */
package com.garletia.common.agent.storage;

import java.io.Serializable;
import java.util.List;

public interface Store<T extends Serializable> {

	void open();

	void close();

	boolean isEmpty();

	List<T> getAndClear();

	List<T> get();

	void store(T model);
}

/*
 * Wraps an object so equality and hashing use reference identity: two wrappers match only when
 * they hold the same instance.
 */
package com.garletia.common.agent.util;

class ObjectWrapper {

	private Object o;

	public ObjectWrapper(Object o) {
		this.o = o;
	}

	@Override
	public boolean equals(Object other) {
		if ((o == null) && (other == null)) {
			return true;
		}

		if (o == null) {
			return false;
		}

		ObjectWrapper ow = (ObjectWrapper) other;
		return ow.o == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(o);
	}
}

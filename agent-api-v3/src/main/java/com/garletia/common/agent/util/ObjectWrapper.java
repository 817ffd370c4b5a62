/*
 * Wraps an object so that equality and hashing both follow instance identity rather than the
 * wrapped object's own equals and hashCode.
 */
package com.garletia.common.agent.util;

class ObjectWrapper
{
  private Object object;

  public ObjectWrapper(Object arg)
  {
    this.object = arg;
  }

  public boolean equals(Object obj)
  {
    if ((this.object == null) && (obj == null)) {
      return true;
    }
    if (this.object == null) {
      return false;
    }
    ObjectWrapper ow = (ObjectWrapper)obj;
    // Compares references, which matches the identity hash below.
    return ow.object == this.object;
  }

  public int hashCode()
  {
    return System.identityHashCode(this.object);
  }
}

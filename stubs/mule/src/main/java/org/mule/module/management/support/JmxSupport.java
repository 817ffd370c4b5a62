/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.management.support;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public interface JmxSupport
{
    ObjectName getObjectName(String name) throws MalformedObjectNameException;
}

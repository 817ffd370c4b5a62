/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule;

import org.mule.api.NamedObject;
import org.mule.api.lifecycle.Lifecycle;

/**
 * A part of the runtime started with the container itself (not with an application).
 */
public interface MuleCoreExtension extends Lifecycle, NamedObject
{
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.model;

import org.mule.api.NamedObject;

/**
 * The group a service belongs to.
 */
public interface Model extends NamedObject
{
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api.component;

/**
 * A component backed by a Java object.
 */
public interface JavaComponent extends Component
{
    Class<?> getObjectType();
}

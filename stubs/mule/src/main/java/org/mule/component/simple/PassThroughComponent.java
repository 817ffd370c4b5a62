/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.component.simple;

import org.mule.api.component.Component;

/**
 * A component that hands the message on unchanged.
 */
public class PassThroughComponent implements Component
{
}

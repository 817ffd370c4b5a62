/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.api;

import javax.xml.namespace.QName;

/**
 * An object carrying configuration annotations (such as a documentation name).
 */
public interface AnnotatedObject
{
    Object getAnnotation(QName name);
}

/* Stand-in for the Mule runtime (not Mule's code): only what the agent calls. */
package org.mule.module.launcher;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.Message;

public class DeploymentException extends MuleRuntimeException
{
    private static final long serialVersionUID = 1L;

    public DeploymentException(Message message)
    {
        super(message);
    }

    public DeploymentException(Message message, Throwable cause)
    {
        super(message, cause);
    }
}

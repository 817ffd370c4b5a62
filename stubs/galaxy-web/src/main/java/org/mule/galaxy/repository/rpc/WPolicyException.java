/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown when a registry policy refuses a change; carries the policy's message.
 */
public class WPolicyException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public WPolicyException() {
    }

    public WPolicyException(String message) {
        super(message);
    }
}

/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import org.mule.galaxy.util.Message;

public class RegistryException extends GalaxyException {

    public RegistryException() {
    }

    public RegistryException(String message) {
        super(message);
    }

    public RegistryException(Throwable cause) {
        super(cause);
    }

    public RegistryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegistryException(Message message) {
        super(message);
    }
}

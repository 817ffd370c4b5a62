/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import org.mule.galaxy.util.Message;

public class NotFoundException extends GalaxyException {

    public NotFoundException() {
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotFoundException(Message message) {
        super(message);
    }
}

/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import org.mule.galaxy.util.Message;

public class GalaxyException extends Exception {

    public GalaxyException() {
    }

    public GalaxyException(String message) {
        super(message);
    }

    public GalaxyException(Throwable cause) {
        super(cause);
    }

    public GalaxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public GalaxyException(Message message) {
        super(message.toString());
    }
}

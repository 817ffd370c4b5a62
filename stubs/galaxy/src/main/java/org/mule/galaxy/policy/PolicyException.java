/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.policy;

import org.mule.galaxy.GalaxyException;

public class PolicyException extends GalaxyException {

    public PolicyException(String message) {
        super(message);
    }
}

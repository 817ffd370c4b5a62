/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown to the web client when the item asked for does not exist.
 */
public class ItemNotFoundException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException() {
    }

    public ItemNotFoundException(String message) {
        super(message);
    }
}

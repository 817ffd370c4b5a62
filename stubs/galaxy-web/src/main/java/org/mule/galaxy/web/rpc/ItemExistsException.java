/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Thrown to the web client when an item of that name already exists.
 */
public class ItemExistsException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    public ItemExistsException() {
    }

    public ItemExistsException(String message) {
        super(message);
    }
}

/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The checked exception that the console's GWT-RPC services throw back to the browser.
 */
public class RPCException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    /** The cause that the browser knows (GWT-RPC carries only a Throwable's message, not its cause). */
    private Exception serializableCause;

    public RPCException() {
    }

    public RPCException(String message) {
        super(message);
    }

    public RPCException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof IsSerializable && cause instanceof Exception) {
            serializableCause = (Exception) cause;
        }
    }

    @Override
    public Throwable getCause() {
        return serializableCause != null ? serializableCause : super.getCause();
    }
}

/*
 * Turns server-side exceptions into RPCException for the GWT client. It keeps the exception's
 * message and picks the cause by kind: Galaxy duplicate, not-found and modified errors become
 * their client-side counterparts, and access denials get a fixed message. Every other exception is
 * passed through as the cause.
 */
package com.garletia.common.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.ItemModifiedException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;
import org.springframework.remoting.RemoteConnectFailureException;

public final class Exceptions {

    /**
     * No instances; callers use the static translate method.
     */
    private Exceptions() {
    }

    protected final String extractMessage(Throwable throwable) {
        String message = throwable.getMessage();

        if (message != null) {
            return message;
        } else {
            return throwable.getClass().getName();
        }
    }

    public static RPCException translate(Exception exception) {
        String message;
        if (exception instanceof RemoteConnectFailureException) {
            // The message comes from the cause, so a RemoteConnectFailureException must have a
            // non-null cause or this throws NullPointerException.
            message = exception.getCause().getMessage();
        } else {
            message = exception.getMessage();
        }

        // Duplicate and not-found errors get a new client-side cause in place of the original
        // exception, and the original message is kept.
        if (exception instanceof DuplicateItemException) {
            return new RPCException(message, new ItemExistsException());
        } else if (exception instanceof NotFoundException) {
            return new RPCException(message, new ItemNotFoundException());
        } else if (exception instanceof ItemModifiedException) {
            // Carries the last-modified value of the server exception into the client-side
            // ItemModifiedException.
            return new RPCException(message, 
                                    new org.mule.galaxy.web.rpc.ItemModifiedException(((ItemModifiedException) exception)
                                                                             .getLastModified()));
        } else if (exception instanceof AccessException) {
            // The exception's own message is replaced by a fixed text, but the exception stays as
            // the cause.
            return new RPCException("That action is not allowed.", exception);
        } else if (exception instanceof IsSerializable) {
            return new RPCException(message, exception);
        }
        return new RPCException(message, exception);
    }
}

/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

/**
 * Thrown to the web client when an item was changed by someone else since it was read; says when.
 */
public class ItemModifiedException extends Exception implements IsSerializable {

    private static final long serialVersionUID = 1L;

    private Date lastModified;

    public ItemModifiedException() {
    }

    public ItemModifiedException(Date lastModified) {
        super("The item was modified" + (lastModified == null ? "" : " at " + lastModified));
        this.lastModified = lastModified;
    }

    public Date getLastModified() {
        return lastModified;
    }
}

/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import java.util.Date;

/** An item was changed by someone else since the caller read it. */
public class ItemModifiedException extends GalaxyException {
    private final Date lastModified;
    private final Date current;

    public ItemModifiedException(Date lastModified, Date current) {
        super("Item modified at " + lastModified + ", caller has " + current);
        this.lastModified = lastModified;
        this.current = current;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Date getCurrent() {
        return current;
    }
}

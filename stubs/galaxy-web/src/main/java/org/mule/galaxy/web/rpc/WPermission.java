/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A permission: its name (the key the access-control manager grants by, e.g. "SERVER_VIEW")
 * and the description a user reads.
 */
public class WPermission implements IsSerializable {

    private String name;
    private String description;

    public WPermission() {
    }

    public WPermission(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

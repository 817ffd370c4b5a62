/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A registry item type (e.g. "Artifact", "Workspace") as the web client sees it.
 */
public class WType implements IsSerializable {

    private String id;
    private String name;

    public WType() {
    }

    public WType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package org.mule.galaxy.ee.web.rpc;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A workspace of the registry that mirrors a workspace of another (remote) registry: where it sits here (its
 * parent's path and its name) and the URL and credentials of the remote one.
 */
public class RemoteWorkspace implements IsSerializable, BeanModelTag {

    private String id;
    private String name;
    private String parentPath;
    private String url;
    private String username;
    private String password;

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

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /** The workspace's own path: its parent's path and its name. */
    public String getPath() {
        // No parent (null or empty) puts the workspace at the root: name "orders" gives "/orders",
        // and a null name gives "/".
        if (parentPath == null || parentPath.length() == 0) {
            return "/" + (name == null ? "" : name);
        }
        // Joins the parent path and name with exactly one slash: "/apps/" or "/apps" with "orders"
        // both give "/apps/orders".
        return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

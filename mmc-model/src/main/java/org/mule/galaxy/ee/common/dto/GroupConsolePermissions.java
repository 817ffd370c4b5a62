/*
 * Serializable holder pairing a group with its grants, plus a map from each ServerGroup to the
 * grants scoped to it. It only stores and returns what it is given. No field is initialised, so
 * each getter returns null until it is set.
 */
package org.mule.galaxy.ee.common.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.mule.galaxy.web.rpc.WGroup;
import org.mule.galaxy.web.rpc.WPermissionGrant;

public class GroupConsolePermissions implements Serializable {
    private WGroup group;
    private Collection<WPermissionGrant> grants;
    /**
     * Lookups in this map depend on ServerGroup's equals and hashCode.
     */
    private Map<ServerGroup, Collection<WPermissionGrant>> serverGroupGrants;
    
    public WGroup getGroup() {
        return group;
    }
    public void setGroup(WGroup group) {
        this.group = group;
    }
    public Collection<WPermissionGrant> getGrants() {
        return grants;
    }
    public void setGrants(Collection<WPermissionGrant> grants) {
        this.grants = grants;
    }
    public Map<ServerGroup, Collection<WPermissionGrant>> getServerGroupGrants() {
        return serverGroupGrants;
    }
    public void setServerGroupGrants(Map<ServerGroup, Collection<WPermissionGrant>> serverGroupGrants) {
        this.serverGroupGrants = serverGroupGrants;
    }
}

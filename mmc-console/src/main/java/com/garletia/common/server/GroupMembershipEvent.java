/*
 * Server event that carries a server id, a group id and a flag that is true when the server was
 * added to that group.
 */
package com.garletia.common.server;

public class GroupMembershipEvent extends AbstractServerEvent {

    private final String groupId;
    private final boolean added;
    
    public GroupMembershipEvent(String serverId, String groupId, boolean added) {
        super(serverId);
        this.groupId = groupId;
        this.added = added;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isAdded() {
        return added;
    }
    
}

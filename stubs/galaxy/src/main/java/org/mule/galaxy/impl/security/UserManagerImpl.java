/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.util.Text;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;

/**
 * Users, kept in the repository as objects of a reflection DAO below /users, a node named after each user
 * name (user names are unique). A user's groups are read anew from the access control manager, with their
 * current names; a deleted group is left out.
 */
public class UserManagerImpl extends AbstractReflectionDao<User> implements UserManager {

    private AccessControlManager accessControlManager;

    public UserManagerImpl() throws Exception {
        super(User.class, "users", false);
    }

    @Override
    protected String generateNodeName(User u) {
        return Text.escapeIllegalJcrChars(u.getUsername());
    }

    @Override
    protected String getObjectNodeName(User u) {
        return u.getUsername();
    }

    @Override
    protected User build(Node node, Session session) throws Exception {
        User u = super.build(node, session);
        Set<Group> groups = new HashSet<Group>();
        for (Group g : u.getGroups()) {
            try {
                groups.add(accessControlManager.getGroup(g.getId()));
            } catch (NotFoundException e) {
                // the group was deleted
            }
        }
        u.setGroups(groups);
        return u;
    }

    public User getByUsername(String username) throws NotFoundException {
        List<User> found = find("username", username);
        if (found.isEmpty()) {
            throw new NotFoundException(username);
        }
        return found.get(0);
    }

    public Collection<User> getUsersForGroup(String groupName) {
        List<User> result = new ArrayList<User>();
        for (User u : listAll()) {
            for (Group g : u.getGroups()) {
                if (groupName.equals(g.getName())) {
                    result.add(u);
                    break;
                }
            }
        }
        return result;
    }

    public void setAccessControlManager(AccessControlManager accessControlManager) {
        this.accessControlManager = accessControlManager;
    }
}

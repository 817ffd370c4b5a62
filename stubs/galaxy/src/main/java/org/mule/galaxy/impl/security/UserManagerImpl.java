/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.security.Group;
import org.mule.galaxy.security.User;
import org.mule.galaxy.security.UserManager;

/** Users kept in memory, by id; user names are unique. */
public class UserManagerImpl implements UserManager {

    private final Map<String, User> users = new LinkedHashMap<String, User>();

    public synchronized User get(String id) throws NotFoundException {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new NotFoundException(id);
        }
        return u;
    }

    public synchronized User getByUsername(String username) throws NotFoundException {
        for (User u : users.values()) {
            if (u.getUsername().equals(username)) {
                return u;
            }
        }
        throw new NotFoundException(username);
    }

    public synchronized void save(User user) throws DuplicateItemException, NotFoundException {
        for (User u : users.values()) {
            if (u.getUsername().equals(user.getUsername()) && !u.getId().equals(user.getId())) {
                throw new DuplicateItemException(user.getUsername());
            }
        }
        if (user.getId() == null) {
            user.setId(UUID.randomUUID().toString());
        } else if (!users.containsKey(user.getId())) {
            throw new NotFoundException(user.getId());
        }
        users.put(user.getId(), user);
    }

    public synchronized Collection<User> getUsersForGroup(String groupName) {
        List<User> result = new ArrayList<User>();
        for (User u : users.values()) {
            for (Group g : u.getGroups()) {
                if (groupName.equals(g.getName())) {
                    result.add(u);
                    break;
                }
            }
        }
        return result;
    }
}

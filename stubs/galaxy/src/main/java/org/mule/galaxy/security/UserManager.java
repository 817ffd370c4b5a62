/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.security;

import java.util.Collection;

import org.mule.galaxy.DuplicateItemException;
import org.mule.galaxy.NotFoundException;

public interface UserManager {

    User get(String id) throws NotFoundException;

    void save(User user) throws DuplicateItemException, NotFoundException;

    /** The users in the group of that name. */
    Collection<User> getUsersForGroup(String groupName);
}

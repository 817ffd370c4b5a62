/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A user of the console, member of groups, with free-form saved properties. */
public class User {
    private String id;
    private String username;
    private String name;
    private String email;
    private Map<String, Object> properties = new HashMap<String, Object>();
    private Set<Group> groups = new HashSet<Group>();

    public User() {
    }

    public User(String username) {
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    public void setGroups(Set<Group> groups) {
        this.groups = groups;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        User u = (User) o;
        return id != null ? id.equals(u.id) : u.id == null && username != null && username.equals(u.username);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : username == null ? 0 : username.hashCode();
    }

    @Override
    public String toString() {
        return username;
    }
}

/*
 * Describes a named group of servers with its id, link and server count. Equality and hashing both
 * cover all four fields, so groups work as map keys and set members.
 */
package com.garletia.mmc.rest.dto;

public class ServerGroup {

    private String id;
    private String href;
    private int serverCount;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getServerCount() {
        return serverCount;
    }

    public void setServerCount(int serverCount) {
        this.serverCount = serverCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object candidate) {
        if (!(candidate instanceof ServerGroup)) {
            return false;
        }

        ServerGroup candidateServerGroup = (ServerGroup) candidate;
        // Every field must match, and isEqual treats two nulls as equal.
        return isEqual(id, candidateServerGroup.id) && isEqual(href, candidateServerGroup.href)
                && serverCount == candidateServerGroup.serverCount && isEqual(name, candidateServerGroup.name);
    }

    private <T> boolean isEqual(T fieldOne, T fieldTwo) {
        return fieldOne == null ? fieldTwo == null : fieldOne.equals(fieldTwo);
    }

    @Override
    public int hashCode() {
        // Example with all strings null and serverCount 2: 17*37 gives 629, then 23273, then
        // 861101 + 2 gives 861103, then 31860811. Products past the int range wrap around without
        // error.
        int result = HASH_INITIAL_VALUE;
        result = HASH_SEED * result + (id != null ? id.hashCode() : 0);
        result = HASH_SEED * result + (href != null ? href.hashCode() : 0);
        result = HASH_SEED * result + serverCount;
        result = HASH_SEED * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * Static fields are set when the class loads, so their values are in place before any hashCode
     * call even though they are declared below it.
     */
    private static int HASH_INITIAL_VALUE = 17;
    private static int HASH_SEED = 37;

}

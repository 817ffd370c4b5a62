/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.query;

import java.util.ArrayList;
import java.util.List;

/** A search for items below a path whose properties meet all the restrictions, one page at a time. */
public class Query {
    private String fromPath;
    private final List<OpRestriction> restrictions = new ArrayList<OpRestriction>();
    private int start;
    private int maxResults = -1;

    public Query fromPath(String path) {
        this.fromPath = path;
        return this;
    }

    public Query add(OpRestriction restriction) {
        restrictions.add(restriction);
        return this;
    }

    public String getFromPath() {
        return fromPath;
    }

    public List<OpRestriction> getRestrictions() {
        return restrictions;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** At most this many results; -1 for all. */
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public String toString() {
        return "from " + fromPath + " where " + restrictions + " [" + start + ", " + maxResults + "]";
    }
}

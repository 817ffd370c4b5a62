/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.query;

import java.util.List;

import org.mule.galaxy.Item;

/** A page of found items and the number of all matches. */
public class SearchResults {
    private final long total;
    private final List<Item> results;

    public SearchResults(long total, List<Item> results) {
        this.total = total;
        this.results = results;
    }

    public long getTotal() {
        return total;
    }

    public List<Item> getResults() {
        return results;
    }
}

/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import java.util.Collection;
import java.util.List;

/** One page of results and the total number of matches. */
public class Results<T> {
    private List<T> data;
    private long total;

    public Results() {
    }

    /** All the results in one page. */
    public Results(List<T> data) {
        this(data, data.size());
    }

    public Results(List<T> data, long total) {
        this.data = data;
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}

/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.store;

import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.GroupingStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A grouping store that also gives all its models while filtered.
 */
public class ExtendedGroupingStore<M extends ModelData> extends GroupingStore<M> {

    public ExtendedGroupingStore() {
    }

    @SuppressWarnings("rawtypes")
    public ExtendedGroupingStore(ListLoader loader) {
        super(loader);
    }

    /** Every model of the store, including those a filter hides. */
    public List<M> getAllModels() {
        return new ArrayList<M>(isFiltered() && snapshot != null ? snapshot : all);
    }
}

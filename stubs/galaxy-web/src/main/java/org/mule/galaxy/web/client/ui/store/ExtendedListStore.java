/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.store;

import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.store.StoreEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A list store that also gives all its models while filtered, and can put a new model in an old one's place
 * (keeping its position and selection).
 */
public class ExtendedListStore<M extends ModelData> extends ListStore<M> {

    public ExtendedListStore() {
    }

    @SuppressWarnings("rawtypes")
    public ExtendedListStore(ListLoader loader) {
        super(loader);
    }

    /** Every model of the store, including those a filter hides. */
    public List<M> getAllModels() {
        return new ArrayList<M>(isFiltered() && snapshot != null ? snapshot : all);
    }

    /** Puts 'newModel' where 'oldModel' is and tells the store's listeners it was updated. */
    public void replace(M oldModel, M newModel) {
        swapModelInstance(oldModel, newModel);
        StoreEvent<M> event = createStoreEvent();
        event.setModel(newModel);
        event.setIndex(indexOf(newModel));
        fireEvent(Update, event);
    }
}

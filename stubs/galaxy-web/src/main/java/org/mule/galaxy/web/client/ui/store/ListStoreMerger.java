/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.store;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.DefaultModelComparer;
import com.extjs.gxt.ui.client.data.ModelComparer;
import com.extjs.gxt.ui.client.store.ListStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Brings a store of bean models up to date with a fresh list of beans without reloading it: beans are matched
 * to models by identifier; new beans are added, models whose bean is gone (or filtered out, or not valid) are
 * removed, and models whose bean has been updated are replaced. With 'keepOrder' the models end in the order
 * of the list (as the server sorted it); otherwise new models are appended. Unless it has its own, the store
 * compares models by identifier, so that a replaced model stays selected.
 */
public abstract class ListStoreMerger<T> {

    private final ListStore<BeanModel> store;
    private final boolean keepOrder;

    public ListStoreMerger(ListStore<BeanModel> store) {
        this(store, false);
    }

    public ListStoreMerger(ListStore<BeanModel> store, boolean keepOrder) {
        this.store = store;
        this.keepOrder = keepOrder;
        if (store.getModelComparer() == DefaultModelComparer.DEFAULT) {
            // a replaced model is the same row as the old one, where a selection still holds that
            store.setModelComparer(new ModelComparer<BeanModel>() {
                public boolean equals(BeanModel a, BeanModel b) {
                    if (a == b) {
                        return true;
                    }
                    String id = a == null || b == null ? null : extractIdentifier(a);
                    return id != null && id.equals(extractIdentifier(b));
                }
            });
        }
    }

    public ListStore<BeanModel> getStore() {
        return store;
    }

    public void merge(Collection<? extends T> beans) {
        Map<String, BeanModel> existing = new HashMap<String, BeanModel>();
        for (BeanModel model : allModels()) {
            existing.put(extractIdentifier(model), model);
        }

        List<BeanModel> merged = new ArrayList<BeanModel>();
        Set<String> kept = new HashSet<String>();
        if (beans != null) {
            for (T bean : beans) {
                if (bean == null || filter(bean) || !isValid(bean)) {
                    continue;
                }
                String id = extractIdentifier(bean);
                if (!kept.add(id)) {
                    continue;
                }
                BeanModel old = existing.get(id);
                if (old == null) {
                    BeanModel model = createModel(bean);
                    store.add(model);
                    merged.add(model);
                } else if (hasBeenUpdated(old.<T>getBean(), bean)) {
                    BeanModel model = createModel(bean);
                    replace(old, model);
                    merged.add(model);
                } else {
                    merged.add(old);
                }
            }
        }

        for (Map.Entry<String, BeanModel> entry : existing.entrySet()) {
            if (!kept.contains(entry.getKey())) {
                store.remove(entry.getValue());
            }
        }

        if (keepOrder) {
            for (int i = 0; i < merged.size(); i++) {
                BeanModel model = merged.get(i);
                int at = store.indexOf(model);
                if (at >= 0 && at != i && i < store.getCount()) {
                    store.remove(model);
                    store.insert(model, i);
                }
            }
        }
        store.commitChanges();
    }

    private List<BeanModel> allModels() {
        if (store instanceof ExtendedListStore) {
            return ((ExtendedListStore<BeanModel>) store).getAllModels();
        }
        return new ArrayList<BeanModel>(store.getModels());
    }

    private void replace(BeanModel old, BeanModel model) {
        if (store instanceof ExtendedListStore) {
            ((ExtendedListStore<BeanModel>) store).replace(old, model);
        } else {
            int index = store.indexOf(old);
            store.remove(old);
            store.insert(model, Math.max(index, 0));
        }
    }

    /** Whether a bean should be left out of the store. */
    protected boolean filter(T bean) {
        return false;
    }

    /** Whether a bean may be shown; beans that are not are left out of the store. */
    protected boolean isValid(T bean) {
        return true;
    }

    /** Whether the new bean differs from the one shown, so its model must be replaced. */
    protected boolean hasBeenUpdated(T oldBean, T newBean) {
        return true;
    }

    protected abstract BeanModel createModel(T bean);

    protected abstract String extractIdentifier(T bean);

    public abstract String extractIdentifier(BeanModel model);
}

/*
 * Drop-down whose options come from an asynchronous fetch supplied by a subclass. The constructor
 * wires an RpcProxy into a BaseListLoader and ListStore. When the loader asks for data, the proxy
 * calls fetch, wraps each returned item in an InstantiableSimpleComboValue, hands the list to the
 * loader and then selects the first item. reload starts either the first query or a later refresh,
 * which the firstLoad flag tells apart.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.DataProxy;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboBox;
import com.extjs.gxt.ui.client.widget.form.SimpleComboValue;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.LinkedList;
import java.util.List;

public abstract class GenericComboBox<T> extends SimpleComboBox<T> {
    /**
     * Cleared by the first reload, so only that call goes through doQuery.
     */
    private boolean firstLoad = true;

    /**
     * Lets a SimpleComboValue holding a given value be created in one step.
     */
    public static class InstantiableSimpleComboValue<T> extends SimpleComboValue<T> {
        private static final long serialVersionUID = 1L;

        public InstantiableSimpleComboValue(T value) {
            setValue(value);
        }
    }

    public GenericComboBox() {
        this(true);
    }

    public GenericComboBox(boolean loadOnCreation) {
        DataProxy<List<SimpleComboValue<T>>> proxy = new RpcProxy<List<SimpleComboValue<T>>>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<List<SimpleComboValue<T>>> callback) {
                AsyncCallback<List<T>> wrapper = new AsyncCallback<List<T>>() {

                    public void onSuccess(List<T> result) {
                        List<SimpleComboValue<T>> data = new LinkedList<SimpleComboValue<T>>();

                        for (T val : result) {
                            data.add(new InstantiableSimpleComboValue<T>(val));
                        }
                        // The loader gets the data before setValue, so the first item is already
                        // in the store when it is selected; an empty result leaves the selection
                        // unchanged.
                        callback.onSuccess(data);
                        if (!data.isEmpty()) {
                            setValue(data.iterator().next());
                        }
                    }

                    public void onFailure(Throwable caught) {
                        callback.onFailure(caught);
                    }

                };
                fetch(wrapper);
            }
        };

        // The BaseListLoader is built as a raw type, hence the unchecked suppression.
        @SuppressWarnings("unchecked")
        ListStore<SimpleComboValue<T>> listStore = new ListStore<SimpleComboValue<T>>(
                new BaseListLoader(proxy));
        setStore(listStore);
        setTriggerAction(ComboBox.TriggerAction.ALL);
        // Users can only pick loaded values and cannot type their own.
        setForceSelection(true);
        setEditable(false);

        // When true, reload runs inside this constructor, before any subclass constructor body has
        // run; passing false leaves the list empty until reload is called.
        if (loadOnCreation) {
            reload();
        }
    }

    protected abstract void fetch(AsyncCallback<List<T>> callback);

    /**
     * The first call runs the combo box's own forced query for all values. Later calls reload the
     * store's loader directly, which runs fetch again and reselects the first item.
     */
    public final void reload() {
        if (firstLoad) {
            firstLoad = false;
            doQuery(getAllQuery(), true);
        } else {
            getStore().getLoader().load();
        }
    }

}

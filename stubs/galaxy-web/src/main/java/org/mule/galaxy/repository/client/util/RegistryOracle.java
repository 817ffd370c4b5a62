/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.client.util;

import com.extjs.gxt.ui.client.data.BaseModelData;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;

/**
 * Suggests registry items of one type under a workspace as the user types: a combo box listing the items
 * of that type in the workspace whose name contains the typed text. Each model holds the item's "name",
 * "path" and the item itself as "item".
 */
public class RegistryOracle {

    private final ComboBox<ModelData> comboBox = new ComboBox<ModelData>();

    public RegistryOracle(final RemoteRegistryServiceAsync registryService, final String type, String emptyText,
                          final String workspacePath) {
        RpcProxy<PagingLoadResult<ModelData>> proxy = new RpcProxy<PagingLoadResult<ModelData>>() {
            @Override
            protected void load(Object loadConfig, final AsyncCallback<PagingLoadResult<ModelData>> callback) {
                String raw = comboBox.getRawValue();
                final String typed = raw == null ? "" : raw.trim().toLowerCase();
                registryService.getItemsInPath(workspacePath, new AsyncCallback<Collection<ItemInfo>>() {
                    public void onSuccess(Collection<ItemInfo> items) {
                        List<ModelData> models = new ArrayList<ModelData>();
                        for (ItemInfo item : items) {
                            String name = item.getName();
                            if (type != null && !type.equals(item.getType())) {
                                continue;
                            }
                            if (name == null || name.toLowerCase().indexOf(typed) == -1) {
                                continue;
                            }
                            BaseModelData model = new BaseModelData();
                            model.set("name", name);
                            model.set("path", item.getPath());
                            model.set("item", item);
                            models.add(model);
                        }
                        callback.onSuccess(new BasePagingLoadResult<ModelData>(models, 0, models.size()));
                    }

                    public void onFailure(Throwable caught) {
                        callback.onFailure(caught);
                    }
                });
            }
        };
        comboBox.setStore(new ListStore<ModelData>(new BasePagingLoader<PagingLoadResult<ModelData>>(proxy)));
        comboBox.setDisplayField("name");
        comboBox.setEmptyText(emptyText);
        comboBox.setHideTrigger(true);
        comboBox.setMinChars(1);
    }

    public ComboBox<ModelData> getComboBox() {
        return comboBox;
    }
}

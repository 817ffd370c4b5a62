/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.DataProxy;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoader;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

/**
 * Suggestions as the user types: a combo box whose store is loaded by the given proxy (which reads the
 * typed text from the combo), listed with the given template, showing the models' "name".
 */
public class Oracle {

    private final ComboBox<ModelData> comboBox;

    public Oracle(DataProxy<PagingLoadResult<ModelData>> proxy, String template, String emptyText) {
        PagingLoader<PagingLoadResult<ModelData>> loader = new BasePagingLoader<PagingLoadResult<ModelData>>(proxy);
        ListStore<ModelData> store = new ListStore<ModelData>(loader);
        comboBox = new ComboBox<ModelData>();
        comboBox.setStore(store);
        comboBox.setDisplayField("name");
        if (template != null) {
            comboBox.setTemplate(template);
        }
        comboBox.setEmptyText(emptyText);
        comboBox.setHideTrigger(true);
        comboBox.setMinChars(1);
        comboBox.setLoadingText("Searching...");
    }

    public ComboBox<ModelData> getComboBox() {
        return comboBox;
    }
}

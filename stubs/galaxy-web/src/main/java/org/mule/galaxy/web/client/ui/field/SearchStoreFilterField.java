/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.form.StoreFilterField;

/**
 * A store filter field styled as a search box; subclasses say in doSelect which models match the text.
 */
public abstract class SearchStoreFilterField<M extends ModelData> extends StoreFilterField<M> {

    public SearchStoreFilterField() {
        setName("Search");
        setFieldLabel("Search");
        setEmptyText("Search");
        setTriggerStyle("x-form-search-trigger");
        addStyleName("x-form-search-field");
        setWidth(250);
    }
}

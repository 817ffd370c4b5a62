/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.widget.form.ComboBox;

/**
 * A pick-only combo box over a local store, showing the models' "name".
 */
public class BasicComboBox<D extends ModelData> extends ComboBox<D> {

    public BasicComboBox() {
        setDisplayField("name");
        setEditable(false);
        setForceSelection(true);
        setTriggerAction(TriggerAction.ALL);
        setTypeAhead(false);
    }
}

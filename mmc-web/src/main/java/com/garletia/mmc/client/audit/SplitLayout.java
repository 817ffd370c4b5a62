package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.Container;
import com.extjs.gxt.ui.client.widget.layout.RowData;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;

/**
 * Sets the items of a container side by side, each as high as the container and with an equal share of its
 * width (the before and after payloads of an audited message, as the flow's audit panel puts them).
 */
public class SplitLayout extends RowLayout {

    public SplitLayout() {
        super(Style.Orientation.HORIZONTAL);
    }

    /**
     * Shares are rebuilt on every layout, so added or removed items are always split evenly. Two
     * items get 0.5 each; three get about 0.333.
     */
    @Override
    protected void onLayout(Container<?> container, El target) {
        int count = container.getItemCount();
        if (count > 0) {
            double share = 1d / count;
            for (int i = 0; i < count; i++) {
                Component item = container.getItem(i);
                // Height 1 means full height. Every item after the first gets a 2px left gap as a
                // separator.
                RowData data = new RowData(share, 1, new Margins(0, 0, 0, i == 0 ? 0 : 2));
                setLayoutData(item, data);
            }
        }
        super.onLayout(container, target);
    }
}

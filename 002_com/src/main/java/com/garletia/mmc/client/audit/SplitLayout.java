package com.garletia.mmc.client.audit;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.core.El;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.Container;
import com.extjs.gxt.ui.client.widget.layout.RowData;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;

/**
 * Stacks the items of a container one above the other, each as wide as the container and with an equal share
 * of its height (the before and after payloads of an audited message).
 */
public class SplitLayout extends RowLayout {

    public SplitLayout() {
        super(Style.Orientation.VERTICAL);
    }

    @Override
    protected void onLayout(Container<?> container, El target) {
        int count = container.getItemCount();
        if (count > 0) {
            double share = 1d / count;
            for (int i = 0; i < count; i++) {
                Component item = container.getItem(i);
                RowData data = new RowData(1, share, new Margins(i == 0 ? 0 : 2, 0, 0, 0));
                setLayoutData(item, data);
            }
        }
        super.onLayout(container, target);
    }
}

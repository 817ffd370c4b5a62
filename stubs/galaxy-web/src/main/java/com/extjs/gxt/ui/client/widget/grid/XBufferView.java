/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package com.extjs.gxt.ui.client.widget.grid;

/**
 * A buffered grid view (only the rows in sight are rendered) for grids whose rows are taller than text rows,
 * e.g. rows holding sparkline images: the row height the callers set is the height of every rendered row.
 */
public class XBufferView extends BufferView {

    public XBufferView() {
        setBufferEnabled(true);
    }
}

/*
 * Summary-row renderer that formats a column's summary number as a byte size through CommonUIUtil;
 * the data map is not read.
 */
package org.mule.galaxy.ee.common.ui;

import com.extjs.gxt.ui.client.widget.grid.SummaryRenderer;

import java.util.Map;

import org.mule.galaxy.ee.common.util.CommonUIUtil;

public class ByteConversionSummaryRenderer implements SummaryRenderer {

    public String render(Number v, Map<String, Number> data) {
        return CommonUIUtil.byteCountToDisplaySize(v);
    }
}

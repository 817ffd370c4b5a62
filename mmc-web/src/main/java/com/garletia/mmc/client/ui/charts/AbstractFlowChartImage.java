/*
 * Supplies the URL setup shared by per-flow charts on a Mule target: subclasses call this
 * urlBuilder first, which adds aggregation over the target id for a cluster, then append their own
 * options and the encoded flow id from getFlowIdAsString.
 */
package com.garletia.mmc.client.ui.charts;

import com.extjs.gxt.ui.client.util.Format;
import com.google.gwt.http.client.URL;
import com.garletia.mmc.FlowId;
import com.garletia.mmc.MuleTargetId;

import org.mule.galaxy.ee.common.charts.AbstractChartImage;

public abstract class AbstractFlowChartImage extends AbstractChartImage {
    private final FlowId flowId;
    private MuleTargetId muleTargetId;

    public AbstractFlowChartImage(MuleTargetId muleTgtId, FlowId flowId) {
        super(muleTgtId.getId(), false);
        this.muleTargetId = muleTgtId;
        this.flowId = flowId;
    }

    public FlowId getFlowId() {
        return flowId;
    }

    @Override
    protected ChartBuilder urlBuilder() {
        ChartBuilder result = super.urlBuilder();

        // Reads the field at call time, so a target set later through setMuleTargetId decides
        // whether aggregation is added.
        if (MuleTargetId.TargetType.CLUSTER.equals(muleTargetId.getTargetType())) {
            result.aggregate(muleTargetId.getId());
        }

        return result;
    }

    public String getFlowIdAsString() {
        String name = null;
        // An application flow becomes application$name, e.g. orders and main give orders$main,
        // before query-string encoding.
        if (flowId.isDefinedInApplication()){
            name = Format.substitute("{0}${1}", flowId.getApplication(), flowId.getName());
        } else {
            name = flowId.getName();
        }
        
        return URL.encodeQueryString(name);
    }

    public MuleTargetId getMuleTargetId() {
        return muleTargetId;
    }

    public void setMuleTargetId(MuleTargetId muleTargetId) {
        this.muleTargetId = muleTargetId;
    }
}

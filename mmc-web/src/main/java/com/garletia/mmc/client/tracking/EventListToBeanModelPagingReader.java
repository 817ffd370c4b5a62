package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

import java.util.List;

/**
 * Turns a list of events into a paging result of bean models, as a paging memory proxy expects from its reader
 * (the proxy then cuts out the page).
 */
public class EventListToBeanModelPagingReader extends BeanModelReader {

    @Override
    protected ListLoadResult<ModelData> newLoadResult(Object loadConfig, List<ModelData> models) {
        // A config that is not a paging config is treated as offset 0.
        int offset = loadConfig instanceof PagingLoadConfig ? ((PagingLoadConfig) loadConfig).getOffset() : 0;
        // The total is the size of the whole list, so the toolbar counts pages over every event.
        return new BasePagingLoadResult<ModelData>(models, offset, models.size());
    }
}

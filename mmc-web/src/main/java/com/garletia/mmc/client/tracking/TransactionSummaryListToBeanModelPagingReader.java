package com.garletia.mmc.client.tracking;

import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.ListLoadResult;
import com.extjs.gxt.ui.client.data.ModelData;
import com.garletia.mmc.TransactionSummaryList;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one page of transaction summaries into a paging result of bean models: the page's offset and the total
 * number of matching transactions come from the list.
 */
public class TransactionSummaryListToBeanModelPagingReader extends BeanModelReader {

    @Override
    public ListLoadResult<ModelData> read(Object loadConfig, Object data) {
        TransactionSummaryList list = (TransactionSummaryList) data;
        // A null list is read as an empty page.
        List<Object> summaries = list.getTransactionSummaries() == null
            ? new ArrayList<Object>() : new ArrayList<Object>(list.getTransactionSummaries());
        List<ModelData> models = super.read(loadConfig, summaries).getData();
        Integer total = list.getTotalDatabaseCount();
        // With no total from the server, the total is the offset plus the rows on this page. For
        // example, offset 50 with 20 rows gives 70, which makes this page the last one.
        return new BasePagingLoadResult<ModelData>(models, list.getCountOffset(),
            total == null ? list.getCountOffset() + models.size() : total.intValue());
    }
}

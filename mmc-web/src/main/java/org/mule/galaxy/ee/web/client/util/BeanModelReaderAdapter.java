/*
 * Adapts a GXT BeanModelReader to a DataReader that yields a bare list of ModelData, unwrapping
 * the load result the wrapped reader returns so callers get only its data list.
 */
package org.mule.galaxy.ee.web.client.util;

import com.extjs.gxt.ui.client.data.BeanModelReader;
import com.extjs.gxt.ui.client.data.DataReader;
import com.extjs.gxt.ui.client.data.ModelData;

import java.util.List;

public class BeanModelReaderAdapter implements DataReader<List<ModelData>> {

    private BeanModelReader reader;

    public BeanModelReaderAdapter(BeanModelReader reader) {
        super();
        this.reader = reader;
    }

    public List<ModelData> read(Object loadCfg, Object data) {
        List<ModelData> result = reader.read(loadCfg, data).getData();
        return result;
    }

}

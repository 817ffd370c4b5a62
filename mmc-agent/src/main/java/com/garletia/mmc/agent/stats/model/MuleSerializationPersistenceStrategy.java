/*
 * Reads persisted statistics, a map from string keys to lists of XYDataItem, by deserializing the
 * stream with Mule's SerializationUtils; only load is overridden here.
 */
package com.garletia.mmc.agent.stats.model;

import com.garletia.common.agent.stats.model.JdkSerializationPersistenceStrategy;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYDataItem;
import org.mule.util.SerializationUtils;

/**
 * Serialization strategy which relies on Mule specific deserialization utilities.
 * 
 */
public class MuleSerializationPersistenceStrategy extends JdkSerializationPersistenceStrategy {

    @Override
    public Map<String, List<XYDataItem>> load(InputStream is)
    {
        // The thread's context class loader is passed so the stored classes are resolved through
        // it; the unchecked cast assumes the stream holds such a map.
        return (Map<String, List<XYDataItem>>) SerializationUtils.deserialize(is, Thread.currentThread().getContextClassLoader());
    }
}

/*
 * Stores the statistics, a map from series name to XY samples, as one Java-serialized object and
 * reads it back. save flushes but does not close the stream, so the caller still owns it. load
 * reads under a class filter and turns any read or class error into an IllegalStateException.
 */
package com.garletia.common.agent.stats.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYDataItem;

/**
 * Writes and reads the statistics with Java serialization.
 */
public class JdkSerializationPersistenceStrategy {

    public void save(Map<String, List<XYDataItem>> stats, OutputStream os) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(os);
        out.writeObject(stats);
        out.flush();
    }

    @SuppressWarnings("unchecked")
    public Map<String, List<XYDataItem>> load(InputStream is) {
        try {
            ObjectInputStream in = new ObjectInputStream(is);
            // only the classes that save writes: a map of names to lists of samples
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.util.HashMap;java.util.Map$Entry;java.util.ArrayList;java.lang.*;org.jfree.data.xy.XYDataItem;!*"));
            return (Map<String, List<XYDataItem>>) in.readObject();
        } catch (IOException e) {
            // Both failure kinds are wrapped with the same message, so callers see one unchecked
            // type whether the bytes are damaged or name an unknown class.
            throw new IllegalStateException("Cannot read statistics", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read statistics", e);
        }
    }
}

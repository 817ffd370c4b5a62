/*
 * Turns the statistics map into bytes and back with Java object streams; load expects a single
 * serialized map, as save writes.
 */
package com.garletia.common.agent.stats.model;

import java.io.IOException;
import java.io.InputStream;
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
        // Flush pushes buffered object data into the caller's stream, which the caller closes.
        out.flush();
    }

    @SuppressWarnings("unchecked")
    public Map<String, List<XYDataItem>> load(InputStream is) {
        try {
            // The cast checks only that the object is a Map; wrong element types show up later,
            // when the entries are used.
            return (Map<String, List<XYDataItem>>) new ObjectInputStream(is).readObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read statistics", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read statistics", e);
        }
    }
}

/*
 * Stores the statistics map (name to samples) in one file, storagePath/fileName, by default
 * stats.dat in the JVM temporary directory. load and save both go through the strategy. save
 * writes a sibling ".tmp" file first and moves it over the target only after that write succeeds,
 * so a failed write leaves the earlier file as it was.
 */
package com.garletia.common.agent.stats.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYDataItem;

/**
 * Keeps the statistics in a file of the storage directory, in the format of its strategy.
 */
public class FileBasedStatsPersister {

    private JdkSerializationPersistenceStrategy strategy = new JdkSerializationPersistenceStrategy();

    private String fileName = "stats.dat";

    private String storagePath = System.getProperty("java.io.tmpdir");

    public void setStrategy(JdkSerializationPersistenceStrategy strategy) {
        this.strategy = strategy;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    protected File getFile() {
        return new File(getStoragePath(), fileName);
    }

    /**
     * The statistics saved last, or null when none were.
     */
    public Map<String, List<XYDataItem>> load() {
        File file = getFile();
        // A missing file, or a path that is a directory, means nothing was saved yet, so the
        // result is null rather than an error.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                return strategy.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Failures to open or close the file become the same unchecked IllegalStateException
            // that the strategy throws for read failures.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public void save(Map<String, List<XYDataItem>> stats) throws IOException {
        File file = getFile();
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
        try {
            strategy.save(stats, out);
        } finally {
            out.close();
        }
        // This groups as (exists and delete failed) or rename failed. An old file that cannot be
        // deleted stops the move before the rename is tried.
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }
}

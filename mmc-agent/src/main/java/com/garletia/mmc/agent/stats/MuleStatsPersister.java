/*
 * Stores statistics in a directory below the Mule working directory and loads them with the Mule
 * execution class loader as the thread context class loader. The Mule context must be set before
 * either override is used.
 */
package com.garletia.mmc.agent.stats;

import com.garletia.common.agent.stats.model.FileBasedStatsPersister;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYDataItem;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public class MuleStatsPersister extends FileBasedStatsPersister implements MuleContextAware {

    private MuleContext muleContext;

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public String getStoragePath() {
        // Resolves to "<working directory>/mmc-support/stats" as an absolute path and is rebuilt
        // on every call.
        File path = new File(muleContext.getConfiguration().getWorkingDirectory(),
                             "mmc-support/stats");
        if (!path.exists()) {
            boolean ok = path.mkdirs();

            // mkdirs reports false if the directory or a parent cannot be created; the failure is
            // thrown instead of returning a path that does not exist.
            if (!ok) {
                throw new RuntimeException("Failed to initialize statistics storage path: " + path.getAbsolutePath());
            }
        }
        return path.getAbsolutePath();
    }

    @Override
    public Map<String, List<XYDataItem>> load() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Loaded data can then resolve classes visible to the Mule application.
        Thread.currentThread().setContextClassLoader(muleContext.getExecutionClassLoader());
        try {
            return super.load();
        } finally {
            // Restores the caller's class loader even when loading throws.
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }
}

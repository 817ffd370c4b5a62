/*
 * A Spring LoadTimeWeaver that performs no weaving. Both the instrumentable and the throwaway
 * class loader are the single loader given at construction.
 */
package com.garletia.mmc.tracking.repository.jpa;

import java.lang.instrument.ClassFileTransformer;

import org.springframework.instrument.classloading.LoadTimeWeaver;
import org.springframework.util.ClassUtils;

public class OpenJPALoadTimeWeaver implements LoadTimeWeaver {

    // Weaver that ignores added transformers, so classes are not
    // pre-processed when defined.

    private final ClassLoader classLoader;

    public OpenJPALoadTimeWeaver() {
        // ClassUtils picks the thread context class loader and falls back to the loader of
        // Spring's own classes.
        this(ClassUtils.getDefaultClassLoader());
    }

    public OpenJPALoadTimeWeaver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void addTransformer(ClassFileTransformer transformer) { }

    @Override
    public ClassLoader getInstrumentableClassLoader() {
        return classLoader;
    }

    @Override
    public ClassLoader getThrowawayClassLoader() {
        // Because this is the real loader rather than a separate throwaway one, any class loaded
        // through it stays defined there.
        return classLoader;
    }

}

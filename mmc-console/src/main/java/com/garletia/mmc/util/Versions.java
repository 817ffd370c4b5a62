package com.garletia.mmc.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Mule versions as agents describe them.
 */
public final class Versions {

    /**
     * The key of the Mule version in the agent's <code>/metadata</code> answer.
     */
    public static final String VERSION_KEY = "version";

    private Versions() { }

    /**
     * @param metadata the body of the agent's <code>/metadata</code> answer: Java properties text
     *        (<code>key=value</code> lines) holding the Mule version under {@value #VERSION_KEY}
     * @return the Mule version, trimmed
     * @throws IllegalArgumentException if the metadata names no version
     */
    public static String extractFromMetadata(String metadata) {
        if (metadata == null) {
            throw new IllegalArgumentException("null metadata");
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(metadata));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable metadata", e);
        }
        String version = properties.getProperty(VERSION_KEY);
        // A blank value counts as missing.
        if (version == null || version.trim().length() == 0) {
            throw new IllegalArgumentException("No " + VERSION_KEY + " in metadata <" + metadata + ">");
        }
        // Surrounding whitespace is removed from the returned version.
        return version.trim();
    }

}

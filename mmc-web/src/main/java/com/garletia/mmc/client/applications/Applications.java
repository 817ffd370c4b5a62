package com.garletia.mmc.client.applications;

/**
 * Helpers for application archives.
 */
public final class Applications {

    private static final String ZIP_SUFFIX = ".zip";

    private Applications() {
    }

    /** The name of an application from the name of its archive: "orders.zip" gives "orders". */
    public static String stripZipSuffix(String name) {
        // The match ignores case: "orders.ZIP" also gives "orders". A null name is returned as
        // null.
        if (name != null && name.toLowerCase().endsWith(ZIP_SUFFIX)) {
            return name.substring(0, name.length() - ZIP_SUFFIX.length());
        }
        return name;
    }
}

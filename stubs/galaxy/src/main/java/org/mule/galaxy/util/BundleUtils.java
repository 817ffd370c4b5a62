/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BundleUtils {

    private BundleUtils() {
    }

    /** The "Messages" bundle beside the class, or null when there is none. */
    public static ResourceBundle getBundle(Class<?> cls) {
        String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName() + ".";
        try {
            return ResourceBundle.getBundle(pkg + "Messages", java.util.Locale.getDefault(), cls.getClassLoader());
        } catch (MissingResourceException e) {
            return null;
        }
    }
}

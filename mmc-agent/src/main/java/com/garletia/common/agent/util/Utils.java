package com.garletia.common.agent.util;

/**
 * Helpers of the agent.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * True when the object's class, or one of its superclasses other than
     * {@link Object}, defines its own {@code toString()}.
     */
    public static boolean isToStringDefined(Object object) {
        if (object == null) {
            return false;
        }
        // The walk stops before Object, so the toString inherited from Object never counts.
        // getDeclaredMethod finds a no-argument toString of any visibility.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                type.getDeclaredMethod("toString");
                return true;
            } catch (NoSuchMethodException e) {
                // look at the superclass
            }
        }
        return false;
    }
}

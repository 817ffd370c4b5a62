/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.util;

import org.mule.galaxy.security.User;

/**
 * The user of the current thread. The host sets the logged-in user for each request; code that runs for the
 * system (timers, heartbeats) runs "privileged" and is then seen as SYSTEM_USER, which passes every check.
 */
public final class SecurityUtils {

    public static final User SYSTEM_USER = new User("system");

    static {
        SYSTEM_USER.setId("system");
        SYSTEM_USER.setName("System");
    }

    private static final ThreadLocal<User> LOGGED_IN = new ThreadLocal<User>();
    private static final ThreadLocal<int[]> PRIVILEGED = ThreadLocal.withInitial(() -> new int[1]);

    private SecurityUtils() {
    }

    /** Set by the host when a request of a logged-in user starts; null clears it. */
    public static void setLoggedInUser(User user) {
        if (user == null) {
            LOGGED_IN.remove();
        } else {
            LOGGED_IN.set(user);
        }
    }

    public static User getLoggedInUser() {
        return LOGGED_IN.get();
    }

    /** SYSTEM_USER while privileged, else the logged-in user (null when nobody is). */
    public static User getCurrentUser() {
        return isPrivileged() ? SYSTEM_USER : LOGGED_IN.get();
    }

    public static boolean isPrivileged() {
        return PRIVILEGED.get()[0] > 0;
    }

    public static void startDoPrivileged() {
        PRIVILEGED.get()[0]++;
    }

    public static void endDoPrivileged() {
        int[] depth = PRIVILEGED.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    public static void doPrivileged(Runnable runnable) {
        startDoPrivileged();
        try {
            runnable.run();
        } finally {
            endDoPrivileged();
        }
    }
}

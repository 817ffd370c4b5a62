/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.galaxy.activity.ActivityManager;
import org.mule.galaxy.security.User;

/** Keeps the latest activities in memory (at most maxActivities) and logs each one. */
public class ActivityManagerImpl implements ActivityManager {
    private final Log log = LogFactory.getLog(getClass());
    private final LinkedList<Activity> activities = new LinkedList<Activity>();
    private int maxActivities = 1000;

    public synchronized void logActivity(String activity, EventType eventType, User user, String itemId) {
        activities.addFirst(new Activity(activity, eventType, user, itemId));
        while (activities.size() > maxActivities) {
            activities.removeLast();
        }
        log.info("[" + eventType + "] " + (user == null ? "" : user.getUsername() + ": ") + activity);
    }

    public synchronized List<Activity> getActivities() {
        return new ArrayList<Activity>(activities);
    }

    public void setMaxActivities(int maxActivities) {
        this.maxActivities = maxActivities;
    }
}

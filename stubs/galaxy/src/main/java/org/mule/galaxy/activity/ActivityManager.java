/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.activity;

import org.mule.galaxy.security.User;

/** The log of what users did, shown to administrators. */
public interface ActivityManager {

    enum EventType { INFO, WARNING, ERROR }

    /** Records the activity; itemId may be null. */
    void logActivity(String activity, EventType eventType, User user, String itemId);

    class Activity {
        private final long time = System.currentTimeMillis();
        private final String activity;
        private final EventType eventType;
        private final User user;
        private final String itemId;

        public Activity(String activity, EventType eventType, User user, String itemId) {
            this.activity = activity;
            this.eventType = eventType;
            this.user = user;
            this.itemId = itemId;
        }

        public long getTime() {
            return time;
        }

        public String getActivity() {
            return activity;
        }

        public EventType getEventType() {
            return eventType;
        }

        public User getUser() {
            return user;
        }

        public String getItemId() {
            return itemId;
        }
    }
}
